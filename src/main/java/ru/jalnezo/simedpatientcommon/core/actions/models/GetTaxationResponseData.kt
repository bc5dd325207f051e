package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

//Ответ на запрос получения удержанного налога
public data class GetTaxationResponseData(

    // Штрих-код запроса
    val barcode: String,
    // ID налога
    val id: Int,
    // Фио плательщика
    val payerFIO: String,
    // Тип заказа
    val orderType: Int,
    // Год
    val year: Int,
    // Документы
    val items: List<EDocumentItem>,
    // Успешный результат
    val success: Boolean,
    // Описание ошибки
    val error: String?,
    // Код ошибки
    val errorCode: Int,

    // Удержанная сумма
    val sum: Float
)
