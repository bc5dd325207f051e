package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Страница акции. [image] - изображение в Base64, есть только при [hazImage].
 */
data class PromotionContentItem(
    val itemId: Int,
    val header: String?,
    val text: String?,
    val hazImage: Boolean = false,
    val image: String? = null
)
