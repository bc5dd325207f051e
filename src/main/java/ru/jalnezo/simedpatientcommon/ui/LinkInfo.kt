package ru.jalnezo.simedpatientcommon.ui

/**
 * Private, so only code in this file can create it.
 */
private data class LinkInfo(
    val url: String,
    val start: Int,
    val end: Int
)
