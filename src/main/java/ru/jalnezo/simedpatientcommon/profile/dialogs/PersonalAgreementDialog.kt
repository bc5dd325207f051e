/*
 * Shows a consent document in a modal bottom sheet that covers most of the screen. Accepting or
 * declining first runs the caller's matching callback, then animates the sheet closed, and only
 * then reports onDismiss.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalAgreementDialog(
    data: DocumentData?,
    text: String?,
    onDecline: () -> Unit = {},
    onAccept: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Ninety percent of the screen height, rounded; an 800 dp screen gives 720 dp.
    val heightPx = (LocalConfiguration.current.screenHeightDp * 0.9f).roundToInt().dp
    // Passing true skips the half-expanded state, so the sheet opens and hides only fully.
    val state = rememberModalBottomSheetState(true)
    val scope = rememberCoroutineScope()
    // Hides the sheet first, then reports the dismissal
    val dismissCallback = remember(scope, state, onDismiss) {
        {
            // invokeOnCompletion also runs if the hide coroutine is cancelled, so onDismiss still
            // fires then.
            scope.launch { state.hide() }.invokeOnCompletion {
                onDismiss()
            }
        }
    }
    // Swipes and outside taps call onDismiss directly, with no hide step before it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = colorResource(id = R.color.colorWhite),
    ) {

        Column(
            modifier = Modifier
                .padding(bottom = 15.dp)
                .height(heightPx)
        ) {
            UserConsentDialog(
                data,
                text,
                {
                    // The caller's callback runs before the hide starts, while the sheet is still
                    // shown.
                    onAccept()
                    dismissCallback()
                },
                {
                    onDecline()
                    dismissCallback()
                },
                acceptLabel = "Подтвердить",
                // The agreement asks for no code: "Подтвердить" accepts it at once.
                confirmBeforeAccept = false
            )
        }
    }
}
