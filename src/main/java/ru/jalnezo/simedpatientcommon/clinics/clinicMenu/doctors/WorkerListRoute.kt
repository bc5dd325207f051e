/*
 * Serializable value holding clinic, branch and doctor ids, each defaulting to zero when omitted.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkerListRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val doctorId: Int = 0
)
