package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос отправки данных полиса ДМС
 */
data class SendDMSPolicyRequest(
    val medorgId: Int, // Код медорганизации
    val barcode: String, // Номер карты
    val phone: String, // Телефон
    val insOrgId: Int, // Идентификатор страховой медорганизации
    val number: String, // Номер полиса
    val beginDate: String?, // Срок действия полиса (с)
    val endDate: String?, // Срок действия полиса (по)
    val photo: String?, // Фотография полиса
    val photoFileName: String? // Имя файла для фотографии полиса
)
