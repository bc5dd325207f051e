package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * validationMode - способ подтверждения (PhoneValidationMode).
 */
data class PhoneConfirmationResponse(
    val code: String?,
    val validationMode: Int,
    val success: Boolean
)
