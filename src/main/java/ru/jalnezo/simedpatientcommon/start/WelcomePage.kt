/*
 * Shows a white welcome screen with the logo and a greeting that appends the main user's name when
 * it can be read. Once isPinReady is true, it waits durationMs and then calls onDone. Each time
 * the screen resumes, it stores the current time in the app's shared preferences. A remembered
 * flag stops the timer from starting a second time.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.Date
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun WelcomePage(
    isPinReady: Boolean = true,
    durationMs: Long = 2000L,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    val isTimerLaunched = remember { mutableStateOf(false) }
    // Computed once while this screen stays composed. Any exception while reading the database
    // leaves it empty, so no comma is added; a Name of "Anna" gives ", Anna".
    val name = remember {
        try {
            val manager = ApplicationDataManager.getInstance(context)
            val repository = manager.database
            ", " + repository.mainUser.Name
        } catch (e: Exception) {
            ""
        }
    }

    // Records the moment the app was brought to the foreground
    val saveTime = remember(context) {
        {
            // Writes to the same preferences file that TokenModel names, so other code reading
            // that file can see the stored time.
            val sp = context.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE)
            val editor = sp.edit()
            // Stores epoch milliseconds; apply writes in the background without blocking the UI
            // thread.
            editor.putLong("app_start_time", Date().time)
            editor.apply()
        }
    }
    // Runs on every ON_RESUME and overwrites the previous value.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = saveTime)

    // Restarts whenever isPinReady changes. Because the flag is set before the delay, a later
    // restart returns at once.
    LaunchedEffect(isPinReady) {
        if (!isPinReady || isTimerLaunched.value)
            return@LaunchedEffect

        isTimerLaunched.value = true
        // With the default 2000 ms, onDone runs about two seconds after readiness.
        delay(durationMs)
        onDone()
    }

    Column(
        modifier = Modifier
            .background(Color.White)
            .pagePadding(15.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_text),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 28.dp, bottom = 40.dp)
                .size(233.dp)
        )

        Text(
            text = "Добро пожаловать${name}",
            textAlign = TextAlign.Center,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
