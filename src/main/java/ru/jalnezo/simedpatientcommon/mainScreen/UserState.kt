/*
 * Holds the reception records, an optional error text and a loading flag, which defaults to true.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

internal data class UserState(
    val records: List<ReceptionRecord> = emptyList(),
    val error: String? = null,
    val isLoading: Boolean = true,
)
