/*
 * One history entry: a state's id and name, with its date-time kept as text.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ProblemStateHistory(
    val stateId: Int,
    val stateName: String,
    val stateDateTime: String
)
