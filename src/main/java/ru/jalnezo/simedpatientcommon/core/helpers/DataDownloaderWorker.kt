package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

/**
 * Хелпер для загрузки файлов с сервера, сохранения и удаления их на сервере.
 */
class DataDownloaderWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    companion object {
        /**
         * Параметр для GUID файла
         */
        const val PARAM_GUID = "guid"
        /**
         * Параметр для ID медицинской организации
         */
        const val PARAM_MEDORG_ID = "medorgId"
        /**
         * Параметр для штрихкода мед. документа
         */
        const val PARAM_BARCODE = "barcode"
        /**
         * Параметр для телефона пациента
         */
        const val PARAM_PHONE = "phone"
    }

    /**
     * API-сервис для взаимодействия с сервером
     */
    private val service = ApiClient.getService(applicationContext)

    /**
     * БД для хранения информации о документах
     */
    private val db = ApplicationDataManager.getInstance(applicationContext).docsDatabase

    /**
     * Папка для хранения файлов документов
     */
    private val filesDir = ApplicationDataManager.getInstance(applicationContext).filesDir

    /**
     * Получить Foreground-информацию для установки notification о загрузке.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = createNotification("Загрузка документов", "Идет загрузка документов. Пожалуйста, подождите.")
        // Push notifications take the stored notifications' ids, counted up from 1, so this one
        // uses the largest Int.
        return ForegroundInfo(Int.MAX_VALUE, notification)
    }

    /**
     * Реализация логики выполнения работы
     */
    override suspend fun doWork(): Result {
        // Получение входных данных (GUID файла, штрихкод документа, телефон пациента)
        // При отсутствии GUID работа сразу завершается с ошибкой
        val guid = inputData.getString(PARAM_GUID) ?: return Result.failure()
        // A missing medorgId becomes 0, and a missing barcode or phone becomes an empty string.
        // These values go to the server unchanged.
        val medorgId = inputData.getInt(PARAM_MEDORG_ID, 0)
        val barcode = inputData.getString(PARAM_BARCODE) ?: ""
        val phone = inputData.getString(PARAM_PHONE) ?: ""

        var isFileWritten = false
        // A null lookup result is split by the count: zero means the document is absent, and any
        // other count is reported as duplicates.
        try {
            // Если GUID файла не найден в БД, то выкидываем исключение и прекращаем работу
            db.getDocumentByGUID(guid) ?: throw Exception(
                if (db.getDocumentCountForGUID(guid) == 0)
                    "Document $guid is not found in DB"
                else "Multiple copies of document $guid found in DB"
            )

            // Загрузка и сохранение файла
            val request = GetTransferDataRequest(
                medorgId = medorgId,
                barcode = barcode,
                phone = phone,
                dataGUID = guid
            )
            val data = getTransferData(request)

            // Bad Base64 throws here before the file is created, so the outer handler marks the
            // document as Error.
            val fileBytes = Base64.decode(data.data, Base64.DEFAULT)
            val file = java.io.File(filesDir, guid)
            // createNewFile returns false if the file already exists. FileOutputStream then
            // truncates it anyway.
            file.createNewFile()
            FileOutputStream(file).use { fos ->
                fos.write(fileBytes)
                fos.flush()
            }
            isFileWritten = true

            // Удаление файла с сервера
            try {
                // The server copy is deleted only after the local file is written. A failed delete
                // does not fail the work.
                service.deleteTransferData(
                    DeleteTransferDataRequest(
                        medorgId = request.medorgId,
                        barcode = request.barcode,
                        phone = request.phone,
                        dataGUIDs = listOf(guid)
                    )
                )
            } catch (e: Exception) {
                // При неудачном удалении только логируем ошибку
                Log.e(
                    "Downloader",
                    "Failed to delete transfer data ${guid}: ${e.message}"
                )
            }

            // Обновление статуса файла в БД
            Log.i("Downloader", "File successfully loaded: $guid")
            // The Success status is set only after the delete attempt, whatever its outcome.
            db.setDocumentStatus(guid, ReceptionDocumentStatus.Success)

            return Result.success()
        } catch (e: Exception) {
            // A failure to log on the server is swallowed so that it cannot skip the status update
            // below.
            try {
                // Записываем ошибку в лог на сервере
                service.addToLog(
                    AddToLogRequest(
                        medorgId = medorgId,
                        barcode = barcode,
                        phone = phone,
                        type = "Error",
                        source = "DownloadHelper",
                        message = "Failed to download file: ${e.message}"
                    )
                )
            } catch (_: Exception) { }
            // Проверяем, успешно ли скачен файл
            if (isFileWritten && java.io.File(filesDir, guid).exists()) {
                // Если файл загружен, но завершение сопровождалось ошибками
                Log.e(
                    "Downloader",
                    "File loaded but considered failed: $guid"
                )
                // A file written in full by this run counts as downloaded even when a later step
                // threw. A partly written or older file does not.
                db.setDocumentStatus(guid, ReceptionDocumentStatus.Success)
                return Result.success()
            } else {
                // Если файла нет, логируем ошибку и помечаем документ как ошибочный
                Log.e(
                    "Downloader",
                    "Failed to download data ${inputData.getString(PARAM_GUID) ?: ""}: ${e.message}"
                )
                db.setDocumentStatus(guid, ReceptionDocumentStatus.Error)
                return Result.failure()
            }
        } finally {
            // This runs after every return and every exception in the try, so listeners hear about
            // both success and error. The early return for a missing GUID comes before the try and
            // sends no broadcast. setPackage keeps delivery inside this app.
            applicationContext.sendBroadcast(Intent("ru.jalnezo.simedpatientcommon.FILE_LOADED").apply {
                putExtra("id", guid)
                setPackage(applicationContext.packageName)
            })
        }
    }

    /**
     * Получение файла с сервера.
     * Функция попытается загрузить файл несколько раз с увеличивающейся задержкой.
     */
    private suspend fun getTransferData(
        request: GetTransferDataRequest,
        maxTries: Int = 3,
        minDelay: Long = 3000L
    ): GetTransferDataResponse {
        // With the defaults, the pauses are 3000, 6000 and 9000 ms (minDelay * i). The pause also
        // follows the last failed try, so giving up takes at least 18 s of waiting.
        for (i in 1..maxTries) {
            try {
                return service.getTransferData(request)
            } catch (e: HttpException) {
                // Ошибку 404 обрабатываем отдельно
                if (e.code() == 404) {
                    // A 404 is thrown at once with no retry. Sibling catch clauses do not catch an
                    // exception thrown inside this catch, so it leaves the loop.
                    throw Exception("Файл ${request.dataGUID} не найден на сервере.")
                } else {
                    Log.e("Downloader", "HTTP exception: ${e.code()}, ${e.message}")
                }
            } catch (e: Exception) {
                Log.e("Downloader", "Failed to get transfer data: ${e.message}")
            }
            // Между попытками требуется пауза
            val additionalDelay = minDelay * i
            delay(additionalDelay)
        }
        // This is reached only after every try has failed with something other than a 404.
        throw Exception("Не удалось загрузить файл.")
    }

    /**
     * Создание объекта Notification для установки в ForegroundInfo
     */
    private fun createNotification(title: String, content: String): Notification {
        val notification = NotificationApp(
            inputData.getInt(PARAM_MEDORG_ID, 0),
            0,
            title,
            content,
            DateTimeHelper().setDateTimeNowWithoutTimeZone().toString(),
            null,
            false,
            false,
            NotificationType.Notification,
            "Downloader",
            0,
            0,
            "",
            false,
            0,
            0
        )
        val pushNotification = PushNotificationHelper(applicationContext).build(notification, false, false)
        return pushNotification
    }

}
