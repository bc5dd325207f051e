/*
 * Links one worker identifier to its list of WorkingDayList entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class WorkerWorkingDays(
    val Work_ID: Int,
    val WorkingDayList: List<WorkingDayList>,
)
