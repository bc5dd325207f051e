/*
 * Shows a recovery screen for when app startup could not load clinics. It reads loading and error
 * state from the shared clinic repository and calls onInitSuccess once the repository's clinic
 * list becomes non-empty. Otherwise it shows either a spinner or an error with a retry button.
 * Retrying calls fetch, and the repository's flows then drive this screen again.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun AppInitFailedPage(
    onInitSuccess: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions instead of calling getInstance
    // on each one.
    val clinicRepository = remember { ClinicRepository.getInstance(context) }

    val isLoading by clinicRepository.isLoading.collectAsState()
    val error by clinicRepository.error.collectAsState()

    // Keyed on Unit, so the collector starts once when the page enters composition and keeps
    // listening across retries until the page leaves.
    LaunchedEffect(Unit) {
        clinicRepository.clinics.collectLatest { clinics ->
            if (clinics.isNotEmpty()) {
                // Runs for each non-empty emission; an empty list leaves the page in place.
                onInitSuccess()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both conditions are needed, so an error during a reload still shows the spinner.
        if (!isLoading && error != null) {
            AppLogo()
            PrimaryTextError(
                text = "Не удалось инициализировать приложение. Проверьте подключение к интернету и повторите попытку",
                align = TextAlign.Center,
            )
            PrimaryButton(
                text = "Повторить попытку",
                onClick = {
                    clinicRepository.fetch()
                },
            )
        } else {
            FullScreenLoadingIndicator()
        }
    }
}
