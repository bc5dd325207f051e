/*
 * Encodes a Bitmap as JPEG bytes and then as Base64 text, and decodes Base64 text back into a
 * Bitmap.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Преобразования изображений для передачи на сервер (JPEG в Base64).
 */
object ImageHelper {
    @JvmStatic
    fun ImageToBase64(bitmap: Bitmap): String {
        return BytesToBase64(BitmapToByteArray(bitmap))
    }

    @JvmStatic
    fun BitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality is 90 of 100, and JPEG keeps no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        return stream.toByteArray()
    }

    @JvmStatic
    fun BytesToBase64(bytes: ByteArray): String {
        // NO_WRAP keeps the result on one line, without the line breaks of the default encoding.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * null, если строка не является изображением в Base64.
     */
    @JvmStatic
    fun Base64ToBitmap(base64: String): Bitmap? {
        return try {
            // Malformed Base64 throws IllegalArgumentException here, while valid Base64 that is
            // not an image makes decodeByteArray return null.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
