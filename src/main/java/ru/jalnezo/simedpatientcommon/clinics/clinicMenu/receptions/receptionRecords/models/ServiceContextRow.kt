package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models

/**
 * Услуга в записи на приём: стоимость одной услуги и количество.
 */
data class ServiceContextRow(
    val servId: Int,
    val servName: String,
    val count: Int,
    val cost: Double
)
