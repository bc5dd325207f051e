package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос расшифровки талона приема
 */
data class ReceptionRecordByDocumentRequest(
    val medorgId: Int, // Код медорганизации
    val branchId: Int, // Код филиала
    val barcode: String, // Номер карты
    val phone: String, // Телефон
    val docId: Int,  // Идентификатор документа
)
