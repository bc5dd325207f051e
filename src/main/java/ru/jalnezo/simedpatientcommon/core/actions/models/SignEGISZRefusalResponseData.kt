package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

//Ответ на запрос подписать отказ пациента от отправки документов в ЕГИСЗ
public data class SignEGISZRefusalResponseData(

    // Успешный результат
    val success: Boolean,
    // Произведена ли отправка в ЕГИСЗ
    val sendToEGISZ: Boolean,
    // Описание ошибки
    val error: String?,
    // Подписанные документы
    val signedEDocuments: List<EDocumentItem>
)
