package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Услуга интернет-записи с ценой одной услуги от сервера (null - цена не задана).
 */
data class InternetRecordContextRow(
    val servId: Int,
    val count: Int,
    val price: Double?
)
