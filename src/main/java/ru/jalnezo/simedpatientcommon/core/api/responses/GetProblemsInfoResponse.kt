/*
 * Wraps a non-null list of ShortProblemInfo entries as a single response value.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo

data class GetProblemsInfoResponse(
        val problems: List<ShortProblemInfo>,
)
