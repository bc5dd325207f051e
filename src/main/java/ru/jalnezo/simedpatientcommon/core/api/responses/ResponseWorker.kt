/*
 * Holds a worker's id, name parts, reception duration and nested list of ResponseSchedule entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ResponseWorker(
    val work_id: Int,
    val work_surname: String,
    val work_name: String,
    val work_patronimic: String,
    val reception_duration: Int,
    val schedule: List<ResponseSchedule>
)
