package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * date - дата проверки в формате yyyy-MM-dd.
 */
data class HasActiveDMSPolicyRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val date: String
)
