/*
 * Clears the e-mail view model through reset() when the owning DisposableEffect leaves composition
 * or restarts.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.DisposableEffectResult
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel

class UserEmailDisposable(private val model: UserEmailViewModel) : DisposableEffectResult {

    override fun dispose() {
        model.reset()
    }
}
