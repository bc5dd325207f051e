/*
 * Carries only a success flag for a sign-confirmation request.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class SignDocumentConfirmationRequestResponse(
    val success: Boolean,
)
