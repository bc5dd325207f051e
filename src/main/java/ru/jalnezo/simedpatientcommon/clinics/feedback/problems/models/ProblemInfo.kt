package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

import ru.jalnezo.simedpatientcommon.core.entities.ProblemStateHistory

/**
 * Обращение вместе с сообщениями диалога.
 */
data class ProblemInfo(
    val medorgId: Int,
    val problemId: Long,
    val categoryId: Int,
    val message: String,
    val dateTime: String?,
    val state: ProblemStateHistory,
    val messages: List<ChatMessage>
)
