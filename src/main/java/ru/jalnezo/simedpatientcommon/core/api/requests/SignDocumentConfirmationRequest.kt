/*
 * Holds an organization id, phone and code as three required values.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignDocumentConfirmationRequest(
    val medorgId: Int,
    val phone: String,
    val code: String
)
