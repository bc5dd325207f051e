/*
 * Holds a nullable code and a success flag for a forgotten-password request.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ForgotPasswordResponse(
    val code: String?,
    val success: Boolean
)
