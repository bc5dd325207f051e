package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Клиника, в которой авторизован пациент (ответ CheckAuthorization).
 */
data class PatientClinicDataModel(
    val ClinicId: Int,
    val Barcode: String,
    val IsInetReception: Boolean
)
