package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

/**
 * Here error is non-null, while endDate may be null.
 */
public data class SignPersonDogovorResponseData(
    // Успешность
    val success: Boolean,
    // Описание ошибки
    val error: String,
    // Дата окончания действия договора
    val endDate: String?,
    // Подписанные документы
    val signedEDocuments: List<EDocumentItem>
)
