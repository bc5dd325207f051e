/*
 * Carries a list of ProblemInfo records as a single response object.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo

data class GetProblemsListResponse(
    val problems: List<ProblemInfo>
)
