/*
 * Saves bytes to storage and asks for storage permissions. writeFile writes into a plain
 * directory, either replacing an existing file or picking a free numbered name, and reports the
 * outcome through a callback. saveBytesInDownloadFolder inserts a MediaStore Downloads record,
 * streams the bytes into it and deletes the record if writing fails. checkPermissions sends
 * storage permission requests and reports whether read or write access was already granted.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.IOException

object FileHelper {
    private const val REQUEST_PERMISSIONS = 200

    /**
     * Reports through onDone instead of throwing: it passes the written File on success, and null
     * when fileBytes is null or any exception occurs. With removeIfExists, the old file is deleted
     * first, so null bytes still leave it removed.
     */
    fun writeFile(parentDir: File, fileBytes: ByteArray?, fileName: String, onDone: (file: File?) -> Unit, removeIfExists: Boolean) {
        try {
            // mkdir creates only parentDir itself, so its own parent must already exist.
            if (!parentDir.exists()) parentDir.mkdir()
            var file = File(parentDir, fileName)
            if (file.exists()) if (removeIfExists) {
                if (!file.delete()) throw IllegalAccessException("Не удалось удалить файл $fileName")
            } else {
                val name = file.nameWithoutExtension
                val extension = file.extension
                var i = 1
                // Numbering starts at 1 and skips names already taken. If report.pdf and
                // report(1).pdf exist, the file becomes report(2).pdf. A name without an extension
                // becomes report(1).
                do {
                    file = File(parentDir, if (extension.isEmpty()) "$name($i)" else "$name($i).$extension")
                    ++i
                } while (file.exists())
            }
            if (fileBytes == null) onDone(null)  else {
                file.writeBytes(fileBytes)
                onDone(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onDone(null)
        }
    }

    /**
     * Запись массива байтов [bytes] в структуру MediaStore, видимую пользователю (Downloads).
     * @param context контекст, в котором работаем
     * @param bytes массив байтов, соответствующий тому файлу, который мы записываем
     * @param mimeType нужно понимать, что информация о сохраняемом файле не записывается явно. По mime-типу и имени файла
     *                 система решает, что это за файл, поэтому mime-тип явно передаем в аргумент [mimeType]
     * @param displayName имя, под которым файл будет отображаться в папке "Загрузки"
     * @param onDone обратный вызов: null, если не удалось записать файл. Если файл записан, то возвращается соответствующий uri
     */
    @Throws(IOException::class)
    fun saveBytesInDownloadFolder(context: Context, bytes: ByteArray, mimeType: String, displayName: String, onDone: (uri: Uri?) -> Unit): Uri? {
        val downloadValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        var uri: Uri? = null
        try {
            // RELATIVE_PATH and MediaStore.Downloads need Android 10 (API 29) or later.
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, downloadValues) ?: throw IOException("Failed to create new MediaStore record.")
            val stream = resolver.openOutputStream(uri!!) ?: throw IOException("Failed to open output stream.")
            stream.use {
                it.write(bytes)
            }
            onDone(uri)
            return uri
        } catch (e: IOException) {
            if (uri != null) resolver.delete(uri, null, null)
            onDone(null)
            throw e
        }
    }

    /**
     * Returns true only if write or read storage permission is already granted when called.
     * requestPermissions is asynchronous, so grants from the dialogs it opens are not reflected in
     * this result. A null activity throws at the !! below.
     */
    fun checkPermissions(activity: Activity?): Boolean {
        ActivityCompat.requestPermissions(
            activity!!,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            REQUEST_PERMISSIONS
        )
        val PERMISSIONS_REQUEST_STORAGE = 1
        try {
            // A second request, with code 1, is sent when read access is missing. Results reach
            // the activity's onRequestPermissionsResult under code 1 or 200.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_STORAGE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            // Reached when a rationale should be shown for both permissions; no further request is
            // sent.
            return false
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSIONS)
        }
        return false
    }
}
