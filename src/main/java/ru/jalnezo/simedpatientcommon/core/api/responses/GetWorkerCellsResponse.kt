/*
 * Pairs a message and success flag with a list of ResponseWorker entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetWorkerCellsResponse(
    val message : String,
    val success : Boolean,
    val workers : List<ResponseWorker>
)
