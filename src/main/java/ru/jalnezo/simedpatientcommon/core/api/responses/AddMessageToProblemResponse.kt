/*
 * Pairs a problem id with the chat message added to that problem.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage

data class AddMessageToProblemResponse(
        val problemId : Long,
        val message : ChatMessage
)
