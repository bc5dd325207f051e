/*
 * Flow collector that sets a shared readiness flag to true once an emitted page index equals the
 * date pager's target page.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class MarkReadyOnTargetPageCollector(
        private val datePagerState: PagerState,
        private val isReady: MutableState<Boolean>
): FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Once set, the flag is never cleared here.
        if(!isReady.value && value == datePagerState.targetPage){
            isReady.value = true
        }
    }
}
