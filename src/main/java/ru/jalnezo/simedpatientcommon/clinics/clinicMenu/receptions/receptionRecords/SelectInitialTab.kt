/*
 * Switches the current tab to the one whose type matches a pending initial record type, then
 * clears that request in the view model so it is applied once.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

/**
 * Выбор начальной вкладки при открытии экрана
 * Переключает вкладку если указан initialReceptionRecordType
 */
fun selectInitialTab(
    tabs: List<TabHeaderInfo>,
    recordsModel: ReceptionRecordsViewModel,
    initialTabState: State<ReceptionRecordType?>,
    currentTabState: MutableIntState,
) {
    if (initialTabState.value != null) {
        val tabIndex = tabs.indexOfFirst { it.type == initialTabState.value }
        // indexOfFirst gives -1 when no tab has the requested type, so coerceAtLeast(0) falls back
        // to the first tab.
        currentTabState.intValue = tabIndex.coerceAtLeast(0)
        // With the request cleared, later calls leave the user's chosen tab untouched.
        recordsModel.setInitialTab(null)
    }
}
