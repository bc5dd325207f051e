/*
 * Wraps a mutable list of chat messages in a single value object.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage

internal data class ChatLogJSON(
    val list: ArrayList<ChatMessage>,
)
