package ru.jalnezo.simedpatientcommon.core.actions.models

//Ответ на отправку паспортных данных
public data class SendIdentityDataResponseData(

    // Штрих-код
    val barcode: String,
    // Результат
    val success: Boolean,
    // Описание ошибки
    val error: String,
    // Код ошибки
    val errorCode: SendIdentityDataResultErrorCodeType
)
