/*
 * Holds a tab's reception record type, display name and an optional count.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

data class TabHeaderInfo(
    val type: ReceptionRecordType,
    val name: String,
    val count: Int?
)
