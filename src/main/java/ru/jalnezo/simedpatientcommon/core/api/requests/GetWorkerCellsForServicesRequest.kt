/*
 * Every field is required except reception_kind, which defaults to 0; date_start and date_end are
 * plain strings.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetWorkerCellsForServicesRequest(
    val medorg_id: Int,
    val branch_id: Int,
    val worker_id: Int,
    val doctor_id: Int,
    val reception_kind: Int = 0,
    val services: List<Int>,
    val date_start: String,
    val date_end: String
)
