package ru.jalnezo.simedpatientcommon.core.actions.models

//Ответ на запрос отправки сведений о полисе ДМС на прикрепление
public data class SendDMSPolicyResponseData(

    // Штрих-код запроса
    val barcode: String,
    // ИД заявки прикрепления
    val id: Int,
    // Код страховой организации
    val insOrgId: Int,
    // Номер полиса
    val number: String,
    // Дата начала действия полиса
    val beginDate: String?,
    // Дата окончания действия полиса
    val endDate: String?,
    // Успешный результат
    val success: Boolean,
    // Описание ошибки
    val error: String?,
    // Код ошибки
    val errorCode: Int

)
