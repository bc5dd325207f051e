/*
 * Wraps a non-null list of Message items as a single response value.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.notifications.models.Message

data class GetMessagesResponse(
        val messages: List<Message>
)
