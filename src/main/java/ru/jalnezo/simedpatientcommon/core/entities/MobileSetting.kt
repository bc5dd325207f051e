package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Настройка клиники в ответе сервера: имя (константа SettingType) и значение.
 */
data class MobileSetting(
    val name: String,
    val value: String
)
