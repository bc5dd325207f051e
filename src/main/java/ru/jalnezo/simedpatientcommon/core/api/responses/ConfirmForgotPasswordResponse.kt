/*
 * Holds a nullable password and a success flag for confirming a forgotten password.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ConfirmForgotPasswordResponse(
    val password: String?,
    val success: Boolean
)
