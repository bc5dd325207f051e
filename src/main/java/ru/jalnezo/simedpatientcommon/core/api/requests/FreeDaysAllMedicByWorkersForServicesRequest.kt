package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Ближайшие свободные дни работника для набора услуг.
 */
data class FreeDaysAllMedicByWorkersForServicesRequest(
    val medorgId: Int,
    val branchId: Int,
    val doctorId: Int,
    val workerId: Int,
    val receptionKind: Int,
    val services: List<Int>
)
