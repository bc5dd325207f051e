/*
 * Holds medorgId, barcode and phone only; data class equality compares all three.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CompletedFormsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
