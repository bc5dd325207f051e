/*
 * Identifies the patient by clinic, barcode and phone for card details.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetClientCardInfoRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
