package ru.jalnezo.simedpatientcommon.core.entities.reception

/**
 * Ячейка расписания: дата "yyyy-MM-dd", время "HH:mm", свободна ли, филиал.
 */
data class DateTimeReceptionRecordCell(
    val date: String,
    val time_start: String,
    val time_end: String,
    val free: Boolean,
    val branch_id: Int
)
