/*
 * Wraps a plain list of Questionary entries as a single response value.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Questionary

data class QuestionnairesListResponse(val questionnaires: List<Questionary>)
