package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The record id is paired with the id of the message it came from.
 */
data class OnCreateRecordFromMessageRequest
(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int,              // Id сообщения.
    val idr: Int,                    // Id записи из сообщения.
);
