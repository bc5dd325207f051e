package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос регистрации устройства в системе пациента
 */
data class RegisterDeviceRequest(
    val medorgId: Int, // Код медорганизации
    val barcode: String, // Номер карты
    val phone: String, // Телефон
    val token: String, // Токен устройства
    val appName: String, // Имя приложения
    val appType: String = "Android", // Тип приложения
)
