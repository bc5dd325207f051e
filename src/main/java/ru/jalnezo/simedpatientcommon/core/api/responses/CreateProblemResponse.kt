/*
 * Carries the server's id for a newly created feedback problem.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CreateProblemResponse(
    val problemId: Long
)
