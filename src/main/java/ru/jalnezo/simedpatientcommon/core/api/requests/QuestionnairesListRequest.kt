package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос анкетирований
 */
data class QuestionnairesListRequest(
    val medorgId: Int, // Код медорганизации
    val barcode: String, // Номер карты
    val phone: String, // Телефон
)
