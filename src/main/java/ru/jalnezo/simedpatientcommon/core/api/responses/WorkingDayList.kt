/*
 * Pairs a free-day value, kept as a string, with a branch identifier.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class WorkingDayList(
    val FreeDay: String,
    val Branch_ID: Int,
)
