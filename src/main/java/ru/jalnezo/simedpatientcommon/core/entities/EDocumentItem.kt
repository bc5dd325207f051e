package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Электронный документ в ответе на действие.
 * [hash] - Base64 от MD5 содержимого файла.
 */
data class EDocumentItem(
    val guid: String,
    val name: String,
    val fileName: String,
    val hash: String
)
