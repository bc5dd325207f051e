/*
 * Holds medorgId, phone, code and medorgDomain, with no barcode; all fields non-null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmForgotPasswordRequest(
    val medorgId: Int,
    val phone: String,
    val code: String,
    val medorgDomain: String
)
