/*
 * Used as the cleanup result of a Compose DisposableEffect, it unregisters receivers on the
 * consent, user-data and taxation view models together when the effect leaves composition or
 * restarts.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.DisposableEffectResult

import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRequestViewModel

class ReceiversDisposable(
    private val consentModel: UserConsentViewModel,
    private val userModel: UserDataViewModel,
    private val taxationModel: TaxationRequestViewModel,
) : DisposableEffectResult {
    /**
     * The calls run in this fixed order, so an exception from one skips the ones after it.
     */
    override fun dispose() {
        consentModel.unregisterReceivers()
        userModel.unregisterReceivers()
        taxationModel.unregisterReceivers()
    }
}
