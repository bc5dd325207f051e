package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос расшифровки талона приема пациента
 */
data class ReceptionRecordRequest(
    val medorgId: Int, // Код медорганизации
    val branchId: Int, // Код филиала
    val barcode: String, // Номер карты
    val phone: String, // Телефон
    val guid: String, //  Guid операции пациента
)
