/*
 * Draws one reception-record row of a lazy list with the current tab's type and puts a divider
 * under it unless it is the last row. The tab list is handed to the row-click callback together
 * with the clicked record.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Holds the list data and callbacks that one row needs; currentTab picks which entry of tabs sets
 * the row's type.
 */
private class IndexedItemContent(
    private val items: List<ReceptionRecord>,
    private val tabs: List<TabHeaderInfo>,
    private val useMedicalRecords: Boolean,
    private val onListItemClick: (ReceptionRecord, List<TabHeaderInfo>) -> Unit,
    private val onPaymentClick: (ReceptionRecord, ReceptionRecordType) -> Unit,
    private val onInstallAppForOnlineReception: () -> Unit,
    private val currentRecords: List<ReceptionRecord>,
    private val currentTab: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Any second argument the row gives its click handler is dropped and replaced by the full
        // tab list.
        ReceptionRecordListItem(
            tabs[currentTab.intValue].type,
            record = record,
            showMedicalData = useMedicalRecords,
            onClick = { r, _ -> onListItemClick(r, tabs) },
            onPaymentClick = onPaymentClick,
            onAppInstallClick = onInstallAppForOnlineReception
        )
        // The bound comes from currentRecords, not items: with three current records, rows 0 and 1
        // get a divider and row 2 does not.
        if (index < currentRecords.lastIndex) {
            Divider(Modifier.pagePadding())
        }
    }
}
