/*
 * Serializable value with WorkerListRoute's three ids plus a worker id; all four default to zero.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkerRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val doctorId: Int = 0,
    val workerId: Int = 0
)
