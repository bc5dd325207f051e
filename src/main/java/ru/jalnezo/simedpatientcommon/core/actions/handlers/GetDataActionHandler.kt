/*
 * Synchronises the stored documents of one reception record with the item list from a server
 * response. getOrUpdateData matches stored entries to incoming items by hash and drops entries
 * that are no longer listed or have lost their file. It records the other items as Loading and
 * hands them to DownloadHelper, then asks the server to delete the transfer data of items already
 * held. Logging and deletion calls run as coroutines on the IO dispatcher and are not awaited.
 * Subclasses supply handle and may override createOnNewDataNotification to have a notification
 * pushed for each new item.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper

/**
 * Базовый класс-обработчик действий для обработки действий по получению данных
 */
abstract class GetDataActionHandler(context: Context) : ActionHandler(context) {
    protected val service: ApiService = ApiClient.getService(context)
    /**
     * Jobs launched here are not awaited, so their failures surface only in their own catch
     * blocks.
     */
    protected val scope = CoroutineScope(Dispatchers.IO)
    private val downloader = DownloadHelper(context)

    private val filesDir = dataManager.filesDir
    private val dbHelper: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(context).docsDatabase

    /**
     * Example: stored hashes {a, c} with only a's file on disk, and incoming items A(hash a) and
     * B(hash b). A is kept and queued for server deletion, c's row is removed, and B is written as
     * Loading, downloaded and passed to createOnNewDataNotification.
     */
    protected fun getOrUpdateData(recordGUID: String, docs: List<EDocumentItem>, action: ActionSourceData) {
        val docsToDelete = mutableListOf<EDocumentItem>()
        // 1. Сортируем имеющиеся документы
        val existingEDocumentsInReceptionRecord = dbHelper.readAllDocumentsAtReceptionRecordGUID(recordGUID)
        existingEDocumentsInReceptionRecord.forEach { existingEDoc ->
            val newDoc = docs.firstOrNull() { it.hash == existingEDoc.hash }
            if (newDoc == null || !isDocExists(existingEDoc)) {
                // Документ удалён на удаленном сервере или его файл отсутствует, удаляем запись локально
                if (!dbHelper.deleteDocument(existingEDoc.documentGUID)) {
                    // Не удалось удалить документ из базы данных
                    Log.e("GetDataActionHandler", "Failed to delete existing document ${existingEDoc.documentGUID}")
                }
            } else {
                // Текущий документ на удаленном сервере не изменился, отмечаем файл как неизменённый
                docsToDelete.add(newDoc)
                // Unchanged items are collected for the server-side deletion at the end and are
                // skipped by the download loop.
                downloader.setFileNotChanged(existingEDoc.documentGUID)
            }
        }

        // Все остальные данные получаем принудительно
        docs.forEach { doc ->
            val alreadyExisted = docsToDelete.firstOrNull() { it.guid === doc.guid }
            // docsToDelete holds objects taken from docs itself, so the reference comparison
            // matches exactly those items.
            if (alreadyExisted != null) return@forEach

            // The result is null when the row was written and an error text otherwise; a failed
            // write skips the download.
            val error = try {
                // пишем результат в базу данных
                val document = ReceptionDocumentEntity(
                    recordGUID,
                    doc.guid,
                    doc.name,
                    doc.fileName,
                    doc.hash,
                    null,
                    ReceptionDocumentStatus.Loading
                )
                dbHelper.writeDocument(document)
                null

            } catch (e: Exception) {
                "Failed to add new document entry to DB: ${e.message}"
            }

            if (error?.isNotEmpty() == true) {
                // Не удалось добавить запись в базу данных, логируем
                Log.e("GetDataActionHandler", "Get or update data failed: $error")
                // The server log is sent asynchronously, and a send failure is only logged
                // locally.
                scope.launch {
                    try {
                        service.addToLog(AddToLogRequest(
                            medorgId,
                            action.Barcode,
                            action.Phone,
                            "Error",
                            "DownloadHelper",
                            error
                        ))
                    } catch (e: Exception) {
                        // Ошибка связи с сервером при логировании
                        Log.e("GetDataActionHandler", "Failed to send log to server: ${e.message}")
                    }
                }
            }
            else {
                // Запускаем получение данных
                downloader.getFile(GetTransferDataRequest(action.ClinicId, action.Barcode, action.Phone, doc.guid))
            }

            // Генерируем уведомление о новых данных
            val notification = createOnNewDataNotification(doc, action)
            // A notification is requested for every item that was not unchanged, including one
            // whose database write failed.
            if (notification != null) {
                sendPushNotification(notification)
            }
        }

        // Удаляем файлы с сервера
        deleteDataFromServer(docsToDelete, action)
    }

    private fun isDocExists(doc: ReceptionDocumentEntity): Boolean {
        val f = File(filesDir, doc.documentGUID)
        // The file must exist under the document guid as a regular file; a directory of that name
        // counts as missing.
        return f.exists() && f.isFile
    }

    /**
     * Удаляет ранее созданные файлы на удаленном сервере
     */
    private fun deleteDataFromServer(docsToDeleteOnServer: List<EDocumentItem>, actionSource: ActionSourceData) {
        // No unchanged items means no request is made.
        if (docsToDeleteOnServer.isEmpty()) {
            return
        }

        scope.launch {
            try {
                // One request carries the guids of all unchanged items; a failure is only logged
                // and is not retried.
                val toDelRequest = DeleteTransferDataRequest(
                    actionSource.ClinicId,
                    actionSource.Barcode,
                    actionSource.Phone,
                    docsToDeleteOnServer.map { it.guid }
                )
                service.deleteTransferData(toDelRequest)
            } catch (e: Exception) {
                // Ошибка связи с сервером при удалении
                Log.e("GetDataActionHandler", "Failed to delete data from server: ${e.message}")
            }
        }
    }

    /**
     * The default returns null, so no push is sent unless a subclass overrides this method.
     */
    protected open fun createOnNewDataNotification(doc: EDocumentItem, action: ActionSourceData): NotificationApp? {
        return null
    }
}
