package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос информации о талонах приема пациента
 */
data class ReceptionRecordsRequest(
    val medorgId: Int, // Код медорганизации
    val branchId: Int, // Код филиала
    val barcode: String, // Номер карты
    val phone: String, // Телефон
)
