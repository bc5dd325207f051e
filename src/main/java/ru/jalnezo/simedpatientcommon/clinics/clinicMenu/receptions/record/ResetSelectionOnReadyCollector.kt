/*
 * Flow collector that, while the shared readiness flag is true, clears the selected time and the
 * list of free time cells on every emission. Emissions arriving before readiness change nothing.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell

private class ResetSelectionOnReadyCollector(
        private val freeTimes: SnapshotStateList<DateTimeReceptionRecordCell>,
        private val isReady: MutableState<Boolean>,
        private val selectedTime: MutableState<DateTimeReceptionRecordCell?>
): FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted value itself is never read.
        if(isReady.value){
            selectedTime.value = null
            freeTimes.clear()
        }
    }
}
