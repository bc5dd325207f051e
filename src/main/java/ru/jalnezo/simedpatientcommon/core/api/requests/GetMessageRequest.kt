/*
 * Bundles medorgId, barcode and phone with a single Int messageId; every field is read-only.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int,
)
