package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Gives ChatMessageItem the pictures of image messages.
 */
interface ChatMessageImageLoader {
    /**
     * The picture when it is already at hand (loaded before), else null.
     */
    fun getImage(messageId: Long): ImageBitmap?

    /**
     * Fetches the picture; null when it can't be had.
     */
    suspend fun loadImage(messageId: Long): ImageBitmap?
}
