package ru.jalnezo.simedpatientcommon.core.actions.models

/**
 * Пациент, от имени которого выполнено действие.
 */
data class ActionSourceData(
    val ClinicId: Int,
    val Barcode: String,
    val Phone: String
)
