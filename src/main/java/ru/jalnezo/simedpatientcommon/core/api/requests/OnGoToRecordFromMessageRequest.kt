/*
 * Carries the patient's identity and a message id for a go-to-record request.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnGoToRecordFromMessageRequest
(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int,              // Id сообщения.
);
