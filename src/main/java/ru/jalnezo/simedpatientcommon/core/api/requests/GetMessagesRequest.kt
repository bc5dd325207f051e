/*
 * Pairs the medorgId, barcode and phone trio with an Int messageType and an onlyNew flag.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMessagesRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageType: Int,
    val onlyNew: Boolean
)
