/*
 * Pairs one record identifier with the list of Questionary entries returned for it.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Questionary

data class QuestionnairesListForReceptionResponse(
    val recordGUID: String,
    val questionnaires: List<Questionary>,
)
