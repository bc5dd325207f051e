/*
 * Regroups the user's past records by year into the shared map and section list, then marks the
 * view ready.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.ui.CollapsibleColumnState
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

internal suspend fun loadReceptionHistory(
    userRecords: State<UserRecords?>,
    isLoading: State<Boolean>,
    historyRecords: SnapshotStateMap<Int, List<ReceptionRecord>>,
    listState: CollapsibleColumnState,
    historySections: MutableState<List<YearHeaderData>>,
    initialItemId: State<String?>,
    isReady: MutableState<Boolean>
) {
    val records = userRecords.value ?: return
    // Also returns while a load is in progress, so the history is only grouped once data is
    // present and loading has finished.
    if (isLoading.value) return
    val history = records.history
    val (grouped, sections) = history.groupByYear()
    // The map is cleared before it is refilled, so years missing from the new history do not
    // remain.
    historyRecords.clear()
    historyRecords.putAll(grouped)
    historySections.value = sections
    // The first year section is expanded only on the first pass with no initial item; later passes
    // keep the user's expand state.
    if (initialItemId.value == null && !isReady.value) {
        sections.firstOrNull()?.let { listState.expandedKeys.add(it.year) }
    }
    isReady.value = true
}
