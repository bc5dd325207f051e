/*
 * Polls the server for pending clinic authorization requests in the background and records the
 * outcome locally. Each start cancels any earlier schedule and sets a fixed-delay tick on a
 * one-thread scheduler. Each tick launches a coroutine on the IO dispatcher unless the previous
 * one is still running. That coroutine calls checkAuth for every stored record that is neither
 * successful nor finished. checkAuth turns the server reply into flags and a message, saves
 * patient and clinic data on success, updates the record, broadcasts the result, and stores and
 * pushes any message as a notification. When a tick finds nothing pending, the service asks
 * ServiceHelper to stop it.
 */
package ru.jalnezo.simedpatientcommon.authorization

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class AuthorizationCheckerService : Service() {
    val TAG: String = "AuthorizationCheckerS"

    /**
     * One-thread scheduler for the polling tick; onDestroy shuts it down.
     */
    private val timer: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    lateinit var db: DBHelper
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds the coroutine of the current tick, so a new tick can skip while it runs.
     */
    private var checkJob: Job? = null
    private var checkTask: ScheduledFuture<*>? = null
    private lateinit var service: ApiService

    private lateinit var clinicRepository: ClinicRepository

    /**
     * Reloaded on every start; used as the clinic key when editing records and when building
     * notifications.
     */
    private var clinicId = 0

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        timer.shutdown()
        // Cancelling the scope also cancels a check still in progress.
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SLogger.w(TAG, "Старт сервиса проверки авторизации")

        clinicId = DataPathDefault.clinicIdLoadFromXml(applicationContext)

        // Defaults to 5000 ms. The resource value is floored at 1000, so "500" gives 1000, while a
        // missing or non-numeric value keeps 5000.
        var commServiceSendingDelay = 5000L
        try {
            val value = this.applicationContext.resources.getString(R.string.comm_service_sending_delay)
            commServiceSendingDelay = value.toLong().coerceAtLeast(1000L)
        } catch (ignored: Exception) {
        }

        db = ApplicationDataManager.getInstance(applicationContext).database
        service = ApiClient.getService(applicationContext)
        clinicRepository = ClinicRepository.getInstance(applicationContext)

        // cancel(false) lets a running tick finish, and repeated start commands do not stack
        // schedules.
        checkTask?.cancel(false)
        checkTask = timer.scheduleWithFixedDelay({
            // Records are checked one after another inside a tick, so a slow server could
            // otherwise pile up overlapping coroutines.
            if (checkJob?.isActive == true) return@scheduleWithFixedDelay
            checkJob = scope.launch {
                try {
                    val authenticationList = db.ReadAllAuthenticationData()
                    var countNotProcessed = 0;

                    for (model in authenticationList) {
                        if (model.isSuccess || model.isFinished) continue
                        countNotProcessed++

                        checkAuth(model.patientId, model.actionGUID)
                    }

                    // The count covers records still pending when this tick began, so records
                    // resolved during this tick stop the service only on the next tick.
                    if (countNotProcessed == 0) {
                        SLogger.w(TAG, "Остановка сервиса проверки авторизации")
                        ServiceHelper.StopService(applicationContext, AuthorizationCheckerService::class.java)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to perform auth check: $e")
                }
            }
        }, commServiceSendingDelay, commServiceSendingDelay, TimeUnit.MILLISECONDS)

        return super.onStartCommand(intent, flags, startId)
    }

    private suspend fun checkAuth(patientId: Int, guid: String) {
        var message: String? = null
        var processed = false
        var authSuccess = false

        try {
            val result = service.checkAuthorization(ActionGUID(guid))
            processed = result.Processed
            authSuccess = result.Success

            // A missing clinic, a missing patient or a clinic id that is not positive is a final
            // technical failure: processed is true and success is false.
            if (result.Clinic == null || result.Patient == null || result.Clinic.ClinicId <= 0) {
                processed = true
                authSuccess = false
                message = "Техническая ошибка. Попробуйте авторизоваться позже."
            } else if (!processed) {
                authSuccess = false
                message = result.Message
            } else if (!authSuccess) {
                message = "Авторизация отклонена клиникой."
                if (result.Message != null) {
                    message += "\n" + result.Message
                }
            } else {
                // The patient is saved before the clinic link is added for that patient id.
                addOrEditPatient(patientId, result.Patient)
                val clinic = clinicRepository.getClinic(result.Clinic.ClinicId)
                if (clinic != null) {
                    db.AddPatientInClinic(
                        patientId,
                        clinic.medOrgId,
                        result.Clinic.Barcode,
                        result.Clinic.IsInetReception
                    )
                    message = "${result.Patient.FIO()} авторизовался в ${clinic.name}"
                } else {
                    // The clinic is not known locally. Success is turned off, but processed keeps
                    // the server's value.
                    message = "Техническая ошибка. Попробуйте начать регистрацию заново."
                    authSuccess = false
                }
            }

            db.EditAuthenticationInformationAt(clinicId, patientId, processed, authSuccess, message)

            sendBroadcastAuthorizationResult(patientId, message, processed)
        } catch (e: HttpException) {
            if (e.code() != 401) {
                Log.e(TAG, "Auth check request failed: $e")
                message = "Не удалось выполнить запрос авторизации. Пожалуйста, повторите попытку позже."
                db.EditAuthenticationInformationAt(clinicId, patientId, true, false, message)
            }
        } catch (e: Exception) {
            // Other errors are only logged. The record is left as is and is checked again on the
            // next tick.
            Log.e(TAG, "Unable to perform auth check request: $e")
        } finally {
            // Runs for every path that set a message, including the HTTP error path and a failure
            // after the message was set.
            message?.let {
                val notification = addNotificationToDatabase(it, it)
                pushNotification(notification)
            }
        }
    }

    /**
     * Finds or adds the patient and copies its stored id and role into p. It then saves and
     * selects p but returns the stored model, not p.
     */
    private fun addPatientIfNotExist(p: UserDataModel): UserDataModel {
        var model = db.FindPatient(p)
        if (model == null) {
            model = db.AddPatient(p)
        }
        p.PatientId = model!!.PatientId
        p.Role = model.Role
        db.EditPatient(p)
        db.SelectUser(p.PatientId)
        return model
    }

    private fun addOrEditPatient(id: Int, userModel: UserDataModel) {
        val model = db.ReadPatient(id)
        val mainUser = db.mainUser
        // The main user's phone is copied in before either branch and is null when there is no
        // main user.
        userModel.Phone = mainUser?.Phone

        if (model == null) {
            addPatientIfNotExist(userModel)
        } else {
            db.updatePatient(id, userModel)
        }
    }

    private fun sendBroadcastAuthorizationResult(
        patientId: Int,
        message: String?,
        isFinished: Boolean
    ) {
        // The action is per patient: for patient 42 it is this string followed by "42". Receivers
        // must use the same spelling.
        var resultAction =
            "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR"
        resultAction += patientId.toString()

        val resultIntent = Intent().apply {
            // Limits delivery to this app's own receivers.
            setPackage(packageName)
            action = resultAction
            putExtra("MESSAGE", message)
            putExtra("FINISH", isFinished)
        }
        sendBroadcast(resultIntent)

        // A second broadcast with no extras, sent after every checked result.
        val updateUiIntent = Intent().apply {
            setPackage(packageName)
            action = UPDATE_UI_BROADCAST
        }
        sendBroadcast(updateUiIntent)
    }

    private fun pushNotification(notification: NotificationApp) {
        PushNotificationHelper.sendPushNotification(applicationContext, notification)
    }

    /**
     * Stores an AuthorizationResult notification for clinicId and takes its id from the insert
     * result, converting Long to Int. It then broadcasts NOTIFICATION_RECEIVED. checkAuth passes
     * the same text as both message and memorandum.
     */
    private fun addNotificationToDatabase(
        message: String,
        memorandumValue: String
    ): NotificationApp {
        val dateTime = DateTimeHelper().setDateTimeNowWithoutTimeZone().toString()
        val notification = NotificationApp(
            clinicId,
            0,
            "Авторизация",
            message,
            dateTime,
            null,
            false,
            false,
            NotificationType.AuthorizationResult,
            memorandumValue,
            0,
            0,
            "",
            false,
            0,
            0
        )
        notification.notificationId = db.AddNotification(notification).toInt()

        val notificationReceivedIntent = Intent().apply {
            `package` = packageName
            action = "NOTIFICATION_RECEIVED"
        }
        sendBroadcast(notificationReceivedIntent)

        return notification
    }

    companion object {
        const val UPDATE_UI_BROADCAST =
            "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULT_UPDATE_UI"
    }
}
