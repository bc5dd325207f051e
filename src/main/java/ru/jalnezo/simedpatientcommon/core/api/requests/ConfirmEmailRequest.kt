/*
 * Holds medorgId, barcode, phone, code and an email defaulting to null; because code follows
 * email, omitting email requires passing code by name.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmEmailRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val email: String? = null,
    val code: String
)
