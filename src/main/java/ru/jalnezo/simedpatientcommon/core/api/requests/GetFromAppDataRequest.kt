package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Чтение данных, сохранённых через AddToAppDataRequest.
 */
data class GetFromAppDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val uid: String,
    val type: Int
)
