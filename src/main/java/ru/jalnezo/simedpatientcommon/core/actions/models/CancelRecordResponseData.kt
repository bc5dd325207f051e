package ru.jalnezo.simedpatientcommon.core.actions.models

//Ответ на запрос отмены записи на приём
data class CancelRecordResponseData(
    // Успешный результат
    val success: Boolean,
    // Описание ошибки
    val error: String?
)
