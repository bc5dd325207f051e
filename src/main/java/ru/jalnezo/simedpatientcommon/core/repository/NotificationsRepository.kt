/*
 * Downloads server messages for each stored patient of the configured clinic and saves those not
 * yet stored as notifications. For each saved one it either schedules a push alarm or, at the end,
 * sends a single broadcast. The non-suspend fetch and the barcode overload of fetchForUser only
 * launch work on the repository's own scope. The suspend fetchAll and the user overload do the
 * work and return its result. Database, API service and clinic id are resolved once at
 * construction and shared by every call. Errors are logged and swallowed, so callers get false or
 * an empty list instead of an exception.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.content.Intent
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.notifications.service.NotificationAlarmManagerCreator

class NotificationsRepository(
    private val context: Context,
    private val sendBroadcasts: Boolean = false
) {
    private val db = ApplicationDataManager.getInstance(context).database
    private val apiService = ApiClient.getService(context)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    /**
     * Default-dispatcher scope, so the non-suspend entry points return at once while their work
     * runs in the background.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    fun fetch(onlyNew: Boolean = false) {
        scope.launch {
            fetchAll(onlyNew)
        }
    }

    /**
     * Returns true if at least one patient got one or more new message ids.
     */
    suspend fun fetchAll(onlyNew: Boolean = false): Boolean {
        var hasNewData = false
        try {
            val patients = db.ReadPatients()
            for (patient in patients) {
                // The call sits before the || so every patient is still fetched after one has had
                // new data; with the operands swapped, the remaining patients would be skipped.
                hasNewData = fetchForUser(patient, onlyNew).isNotEmpty() || hasNewData
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to fetch notifications: $ex")
        }
        return hasNewData
    }

    /**
     * An unknown barcode makes this silently do nothing.
     */
    fun fetchForUser(userBarcode: String, onlyNew: Boolean = false) {
        scope.launch {
            val user = db.getUserFromBarcode(medorgId, userBarcode)
            if (user != null) {
                fetchForUser(user, onlyNew)
            }
        }
    }

    suspend fun fetchForUser(user: UserDataModel, onlyNew: Boolean = false): List<Int> {
        try {
            // The barcode is read from the database by PatientId, not taken from the caller.
            val userBarcode = db.getUserBarcode(medorgId, user.PatientId)
            val result = apiService.getNotifications(GetMessagesRequest(medorgId, userBarcode, user.Phone, 0, onlyNew))
            val messageIDs = result.messages.map { it.id }
            // Keeps only the ids the database reports as not yet stored, so messages seen before
            // are skipped.
            val newMessageIDs = db.NotAddedRemoteMessageIDs(messageIDs)
            for (newMessageID in newMessageIDs) {
                // With duplicate ids in the response, find takes the first match.
                val message = result.messages.find { it.id == newMessageID }
                if (message != null) {
                    val notification = NotificationApp.fromMessage(message, medorgId, userBarcode)
                    val id = db.AddNotification(notification).toInt()
                    // A push alarm is scheduled only for a positive insert id and only when the
                    // message requires a push; not on the push service's fetch (sendBroadcasts),
                    // whose push the service has posted itself.
                    if (id > 0 && notification.isNeedPush && !sendBroadcasts) {
                        // The id from the insert is written back only when an alarm is scheduled
                        // for it.
                        notification.notificationId = id
                        NotificationAlarmManagerCreator.createPushAlarmManager(context, id)
                    }
                }
            }
            if (sendBroadcasts && newMessageIDs.isNotEmpty()) {
                val intent = Intent()
                // setPackage limits delivery to receivers in this app; one broadcast covers all
                // new messages for this user.
                intent.setPackage(context.packageName)
                intent.action = NOTIFICATION_RECEIVED
                context.sendBroadcast(intent)
            }
            return newMessageIDs
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to fetch notifications: $ex")
        }
        // Reached only when a step above threw.
        return emptyList()
    }

    companion object {
        private const val TAG = "NotificationsRepository"

        const val NOTIFICATION_RECEIVED = "NOTIFICATION_RECEIVED"
    }
}
