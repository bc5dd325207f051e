/*
 * Polls the server for the results of patient actions registered on this device and passes each
 * returned action to a handler picked by its type. registerAction keeps a (barcode, guid) pair in
 * memory and stores the action in the database. A coroutine on the IO dispatcher wakes on notify
 * or every 30 seconds, groups pending guids by barcode and sends one check request per barcode. It
 * then drops the guids the server reported as handled or not found. The lock object guards the
 * pending list and is also the monitor the loop waits on; polling begins only after start.
 */
package ru.jalnezo.simedpatientcommon.core.actions

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.handlers.ActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.CancelRecordHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetMedicalDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetTaxationActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SendDMSDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SendIdentityDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignEGISZRefusalHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignPersonDogovorHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignReceptionDocumentHandler
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

/**
 * Сервис, загружающий действия, инициированные пользователем.
 * (Отправка данных ДМС, отправка документов, подписание документов и т.д).
 * Хранит действия и обрабатыват их.
 *
 * [medorgId] ИД клиники, для которой выполняется работа
 */
class ActionsService private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: ActionsService? = null

        fun isInitialized(): Boolean = instance != null

        fun init(context: Context): ActionsService {
            // Double-checked locking: the @Volatile field lets a thread skip the lock once another
            // thread has published the instance, and the second null check inside the lock keeps
            // two racing callers from each building one.
            return instance ?: synchronized(this) {
                instance ?: ActionsService(context).also { instance = it }
            }
        }

        /**
         * Throws NullPointerException if init has not been called first.
         */
        fun getInstance(): ActionsService = instance!!

        const val SIGN_CONTRACT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT"

        const val SEND_IDENTITY_DOCUMENT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"

        const val IDENTITY_DOCUMENT_ERROR =
            "ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"

        const val RECEPTION_RECORD_DOCUMENTS_BROADCAST =
            "ru.jalnezo.reception_record_documents"

        const val SIGN_RECEPTION_DOCUMENT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT"

        const val SEND_DMS_DATA_RESULT =
            "ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT"

        const val TAXATION_REQUEST_RESULT =
            "ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT"

        const val SIGN_EGISZ_RESULT =
            "ru.jalnezo.simedpatientcommon.SIGN_EGISZ_RESULT"
    }

    private val TAG = "ActionsService"
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Read once at construction and used both to find users by barcode and in every check request.
     */
    private var medorgId: Int = DataPathDefault.clinicIdLoadFromXml(context)
    private val service: ApiService = ApiClient.getService(context)

    private val db: DBHelper

    /**
     * Привязка действий к типам
     */
    private val handlers = mapOf<PatientActionType, ActionHandler>(
        PatientActionType.send_identity_data_response to SendIdentityDataHandler(context),
        PatientActionType.sign_reception_document_response to SignReceptionDocumentHandler(context),
        PatientActionType.sign_person_dogovor_response to SignPersonDogovorHandler(context),
        PatientActionType.get_medical_data_response to GetMedicalDataHandler(context),
        PatientActionType.cancel_record_response to CancelRecordHandler(context),
        PatientActionType.send_dms_policy_response to SendDMSDataHandler(context),
        PatientActionType.get_taxation_response to GetTaxationActionHandler(context),
        PatientActionType.sign_egisz_refusal_response to SignEGISZRefusalHandler(context)
    )

    /**
     * Список действий, за которыми идет наблюдение (каждое действие содержит
     * ИД пользователя и ИД действия), первый параметр - баркод
     */
    private var actionGUIDs: List<Pair<String, String>> = CopyOnWriteArrayList()

    /**
     * Объект блокировки
     */
    private val lock = Object()

    /**
     * true, если сервис должен остановиться
     */
    private var stop = true

    /**
     * stop starts as true, so a new instance reports not running until start is called.
     */
    val isRunning: Boolean
        get() {
            return !stop
        }

    /**
     * Runs after the property initializers above it, so lock, handlers and the pending list
     * already exist when reset loads from db.
     */
    init {
        db = ApplicationDataManager.getInstance(context).database
        reset()
    }

    /**
     * Добавляет действие в очередь
     * @param guid ИД действия (GUID)
     * @param barcode баркод пациента, которого касается действие
     * @param refGuid ид объекта с сервера, на основе которого была произведена запись
     */
    fun registerAction(guid: String, barcode: String, type: PatientActionType, refGuid: String? = null) {
        // The pair joins the in-memory list even when no user matches the barcode; only a matched
        // user (id above 0) gets a database row and wakes the loop.
        synchronized(lock) {
            // Replaces the list rather than mutating it, so a pass in spinOnce that already holds
            // the old list keeps iterating a stable snapshot.
            actionGUIDs = actionGUIDs + Pair(barcode, guid)
            val userId: Int = db.getUserIdByBarcode(medorgId, barcode)
            if (userId > 0) {
                db.addAction(userId, guid, type, refGuid)
                Log.i(TAG, "REGISTERED ACTION " + type + ": " + guid)
                lock.notify()
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            stop = true
            // Wakes a waiting loop at once so it sees the flag and exits instead of sleeping out
            // the 30-second timeout.
            lock.notify()
        }
    }

    fun start() {
        // Clears the flag before launching, because the loop checks it before its first pass.
        stop = false
        run()
    }

    /**
     * Перезагружает список ожидаемых действий
     */
    fun reset() {
        synchronized(lock) {
            try {
                // On any exception the previous list stays in place.
                actionGUIDs = db.activeActions.map { t -> Pair(t.first, t.second) }
            } catch (e: Exception) { }
        }
    }

    /**
     * Будит сервис на непрерывную работу
     */
    fun wakeUp() {
        synchronized(lock) {
            lock.notify()
        }
    }

    /**
     * Ожидает появления новых действий для выполнения
     */
    private fun waitForNewAction() {
        synchronized(lock) {
            // Blocks an IO thread for up to 30,000 ms; notify from registerAction, stop or wakeUp
            // ends the wait early.
            lock.wait(30 * 1000)
        }
    }

    private fun run() {
        scope.launch {
            // первый проход выполняется без ожидания
            var waitForAction = false
            while (!stop) {
                if (waitForAction)
                    waitForNewAction()
                else
                    waitForAction = true

                // Checked again after the wait, so a stop() that arrives during the wait ends the
                // loop without one more poll.
                if (!stop)
                    spinOnce()
                else
                    break
            }
        }
    }

    /**
     * A single pass launched separately from the loop; it can run alongside a loop pass.
     */
    fun runOnce() {
        scope.launch {
            spinOnce() }
    }

    private suspend fun spinOnce() {
        // Polling needs a main user with a phone; without one the pass does nothing and the
        // pending list is unchanged.
        var user = db.getMainUser()
        if (user == null)
            return
        val phone = user.Phone ?: return
        val userActions = mutableMapOf<String, MutableList<String>>()
        //разбираем массив по пользователям
        for (item in actionGUIDs) {
            if (userActions[item.first].isNullOrEmpty())
                userActions[item.first] = mutableListOf(item.second)
            else
                userActions[item.first]?.add(item.second)
        }
        if (userActions.isNotEmpty()) {
            Log.i(TAG, "CHECKING ACTIONS: $userActions")
        }
        //обрабатываем действия
        for (barcode in userActions.keys) {
            val guids = userActions[barcode]
            if (guids.isNullOrEmpty())
                continue
            try {
                // One request per barcode; an exception here is caught below, so the other
                // barcodes are still checked.
                val result = service.checkActions(CheckActionsForMobileRequest(medorgId, barcode, phone, guids))
                val processedGuids = mutableListOf<String>()
                result.Actions?.forEach {
                    Log.i(TAG, "Action ready ${JsonHelper<Any>().ExportToJSON(it)}")
                    // An action whose type has no handler is not added to processedGuids, so it
                    // stays pending and is asked about again on the next pass.
                    val handler = handlers[it.actionType]
                    if (handler != null) {
                        handler.handle(it)
                        // The handled action is removed from the database before notify, and its
                        // guid is recorded so it also leaves the in-memory list.
                        db.deleteAction(it.ActionGUID)
                        processedGuids.add(it.ActionGUID)
                        handler.notify(it)
                        Log.i(TAG, "ACTION RESULT: ${it.Data}")
                    }
                    else
                        Log.e(TAG, "GOT UNKONOWN ACTION: ${it.ActionType}")
                }
                // Guids the server does not know are removed from the database and also dropped
                // from memory, so they are not polled again.
                if (!result.NotFoundedActions.isNullOrEmpty()) {
                    result.NotFoundedActions?.forEach { guid ->
                        db.deleteNotFoundAction(guid)
                    }
                    processedGuids.addAll(result.NotFoundedActions)
                }

                if (processedGuids.isNotEmpty()) {
                    synchronized(lock) {
                        // Keeps only pairs whose guid was not processed; this runs under the lock
                        // because registerAction may replace the list at the same time.
                        actionGUIDs = actionGUIDs.filter { v -> processedGuids.indexOf(v.second) < 0}
                    }
                }
            }
            catch (ex: Exception) {
                // Guids for this barcode stay pending and are retried on the next pass.
                Log.e(TAG, "ACTION PROCESSING FAILED $ex")
            }
        }
    }
}
