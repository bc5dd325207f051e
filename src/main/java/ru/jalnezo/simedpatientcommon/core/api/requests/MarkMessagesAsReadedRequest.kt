package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Marks every listed message id read for the patient matched by barcode and phone.
 */
data class MarkMessagesAsReadedRequest
(
    val medorgId: Int,
    val barcode: String,             // Штрих-код пациента в SIMED360.
    val phone: String,               // Телефон пациента подключенный к аккаунту с заданным штрих-кодом в SIMED360.
    val messages: List<Int>,           // Список из Id сообщений.
);
