/*
 * Queues background downloads of documents and reports their state. getFile marks a document as
 * Loading in the documents database and, only if that write returns true, enqueues a
 * network-constrained DataDownloaderWorker that carries the request fields. setFileNotChanged
 * marks a document as Success and sends a broadcast with its GUID to this app only. Failures go to
 * the device log and are also posted to the server log through ApiService on a background
 * coroutine.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

class DownloadHelper(val context: Context) {

    private val workManager = WorkManager.getInstance(context)
    private val db = ApplicationDataManager.getInstance(context).docsDatabase
    private val service: ApiService = ApiClient.getService(context)
    /**
     * IO scope used only for fire-and-forget log uploads; it is never cancelled here.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun getFile(request: GetTransferDataRequest) {

        val myConstraints = Constraints
            .Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Input keys are plain strings, so any reader of this work's input must use exactly
        // medorgId, barcode, phone and guid. If the expedited quota is used up, the work still
        // runs as ordinary work instead of being rejected.
        val downloadWorkRequest = OneTimeWorkRequestBuilder<DataDownloaderWorker>()
            .setConstraints(myConstraints)
            .setInputData(
                workDataOf(
                    "medorgId" to request.medorgId,
                    "barcode" to request.barcode,
                    "phone" to request.phone,
                    "guid" to request.dataGUID
                )
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // The status is written before enqueuing, so a false result means no work is queued and an
        // error is reported instead.
        val statusChanged = db.setDocumentStatus(request.dataGUID, ReceptionDocumentStatus.Loading)
        if (statusChanged) {
            workManager.enqueue(downloadWorkRequest)
            Log.i("DownloadHelper", "Enqueued download request for ${request.dataGUID}")
        } else sendErrorMessageToAppLog(
            "Failed to initialize document status: document ${request.dataGUID} not found",
            request.medorgId,
            request.phone,
            request.barcode
        )
    }

    fun setFileNotChanged(docGUID: String) {
        db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Success)
        // setPackage limits delivery to receivers in this app, and ARG_FILE_ID carries the GUID.
        // The status write's result is not checked, so the broadcast is sent either way.
        context.sendBroadcast(Intent(FILE_LOADED_BROADCAST).apply {
            putExtra(ARG_FILE_ID, docGUID)
            setPackage(context.packageName)
        })
    }

    fun sendErrorMessageToAppLog(
        message: String,
        medorgId: Int,
        phone: String,
        barcode: String
    ) {
        Log.e("DownloadHelper", message);
        // The upload runs asynchronously and any exception from it is swallowed, so a failed
        // upload never reaches the caller.
        scope.launch {
            try {
                val request =
                    AddToLogRequest(medorgId, barcode, phone, "Error", "DownloadHelper", message)
                service.addToLog(request)
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val FILE_LOADED_BROADCAST =
            "ru.jalnezo.simedpatientcommon.FILE_LOADED"
        const val ARG_FILE_ID = "id"

    }
}
