package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Как GetWorkerCellsForServicesRequest, без услуг.
 */
data class GetWorkerCellsRequest(
    val medorg_id: Int,
    val branch_id: Int,
    val worker_id: Int,
    val doctor_id: Int,
    val reception_kind: Int = 0,
    val date_start: String,
    val date_end: String
)
