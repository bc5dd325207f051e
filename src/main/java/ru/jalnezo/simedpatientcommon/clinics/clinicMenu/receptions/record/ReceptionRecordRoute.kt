/*
 * Serializable navigation route carrying organization and branch ids, both defaulting to 0.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionRecordRoute(
        val medorgId: Int = 0,
        val branchId: Int = 0
)
