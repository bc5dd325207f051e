package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * Содержимое файла в Base64.
 */
data class GetTransferDataResponse(
    val data: String
)
