/*
 * Pairs records grouped under Int keys with a list of year header entries, and being private it is
 * visible only in this file.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

private data class HistoryData(
    val data: Map<Int, List<ReceptionRecord>>,
    val sections: List<YearHeaderData>
)
