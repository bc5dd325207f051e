package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос кода для сброса пароля (как PhoneConfirmationRequest).
 */
data class ForgotPasswordRequest(
    val medorgId: Int,
    val phone: String,
    val guid: String
)
