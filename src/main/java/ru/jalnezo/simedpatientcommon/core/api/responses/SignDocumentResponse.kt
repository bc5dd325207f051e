/*
 * Carries a nullable code, an integer validation mode and a success flag.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class SignDocumentResponse(
    val code: String?,
    val validationMode: Int,
    val success: Boolean,
)
