package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Тип услуги медицинской карты.
 */
data class MedicalCardServiceType(
    val id: Int,
    val name: String
)
