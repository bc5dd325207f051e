/*
 * Holds one chat message in a problem-feedback thread, with its content kind, sender side and read
 * flag.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

data class ChatMessage(
    val messageId: Long, val message: String,
    val contentType: MessageContentType,
    val dateTime : String? = null,
    val source: MessageSource,
    val readed: Boolean = false
) {
    /**
     * A null argument keeps the current read flag, so clone() alone gives an equal copy.
     */
    fun clone(readed: Boolean? = null): ChatMessage {
        return ChatMessage(
            messageId, message, contentType, dateTime, source,
            readed ?: this.readed
        )
    }
}
