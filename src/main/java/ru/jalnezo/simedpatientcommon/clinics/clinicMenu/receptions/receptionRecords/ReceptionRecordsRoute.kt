/*
 * Serializable value carrying clinic id, branch id and single-record flag, defaulting to 0, 0 and
 * false.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionRecordsRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val singleRecordMode: Boolean = false,
)
