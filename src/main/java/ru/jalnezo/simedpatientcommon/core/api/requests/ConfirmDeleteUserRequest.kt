/*
 * Holds medorgId, phone, barcode and code; positionally, phone comes before barcode.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmDeleteUserRequest(
    val medorgId: Int,
    val phone: String,
    val barcode: String,
    val code: String
)
