package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Печатная форма документа: [content] - HTML для показа.
 */
data class DocumentData(
    val content: String
)
