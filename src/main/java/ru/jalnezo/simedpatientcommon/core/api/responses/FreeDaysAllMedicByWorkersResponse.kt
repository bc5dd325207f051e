/*
 * Wraps a single list of WorkerWorkingDays values and nothing else.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class FreeDaysAllMedicByWorkersResponse(
    val WorkerWorkingDaysList: List<WorkerWorkingDays>
)
