/*
 * Cleanup run when a phone confirmation composable leaves the composition.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel

class PhoneConfirmDisposable(private val model: PhoneConfirmationModel, private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?
) : DisposableEffectResult {
    /**
     * Clears the confirmation model, drops focus and hides the keyboard, in that order; the
     * keyboard is optional and skipped when null.
     */
    override fun dispose() {
        model.reset()
        focusManager.clearFocus()
        keyboard?.hide()
    }

}
