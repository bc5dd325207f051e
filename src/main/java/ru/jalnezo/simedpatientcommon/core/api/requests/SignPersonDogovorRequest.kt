/*
 * Mirrors the EGISZ refusal request, but here parentBarcode is required and has no default.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignPersonDogovorRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val code: String,
    val parentBarcode: String
)
