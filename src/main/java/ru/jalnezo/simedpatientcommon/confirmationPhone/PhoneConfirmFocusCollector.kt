/*
 * Flow collector that moves focus to a field whenever it collects true.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.FlowCollector

private class PhoneConfirmFocusCollector<T>(private val focusRequester: FocusRequester) :
    FlowCollector<Boolean> {
    /**
     * False values are ignored, so focus is never cleared from here.
     */
    override suspend fun emit(value: Boolean) {
        if (value)
            focusRequester.requestFocus()
    }

}
