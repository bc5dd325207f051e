package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос изменения E-Mail в системе пациента
 */
data class SendEmailRequest(
    val medorgId: Int, // Код медорганизации
    val barcode: String, // Номер карты
    val phone: String, // Телефон
    val email: String, // E-Mail
)
