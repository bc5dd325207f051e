package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Отметка сообщения обращения как прочитанного.
 */
data class MarkMessageAsReadedRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Long
)
