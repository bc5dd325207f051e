/*
 * Immutable value holder pairing a code and phone with medorgId and medorgDomain.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CodeConfirmationRequest(
    val medorgId: Int,
    val code: String,
    val phone: String,
    val medorgDomain: String
)
