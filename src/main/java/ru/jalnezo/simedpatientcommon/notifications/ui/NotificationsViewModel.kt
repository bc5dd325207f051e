/*
 * Keeps the account's notifications in state flows that are reloaded from the local database after
 * each change. Read marks, deletions and newly fetched messages are written to the database first,
 * then readFromDb refreshes the list and unread count, and only then is the server told.
 * sendToServer groups those server calls by patient barcode. A receiver registered in init and
 * removed in onCleared reloads from the database on NOTIFICATION_RECEIVED. Database read failures
 * go to error, while server call failures are only logged.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.repository.NotificationsRepository

/**
 * Notifications of all the account's patients: stored in the database, fetched from the clinic
 * (GetMessages), read and deleted on both sides. Reloads itself on NOTIFICATION_RECEIVED.
 */
class NotificationsViewModel(application: Application) : BaseViewModel(application) {
    private val repository = NotificationsRepository(application)

    /**
     * readNotifications and deleteNotifications pick their items from this last loaded list by
     * local notificationId, so an id that is not in it is ignored.
     */
    private val _notifications = MutableStateFlow<List<NotificationApp>>(emptyList())
    val notifications: StateFlow<List<NotificationApp>> = _notifications.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * Taken from db.getUnreadNotificationsCount, not counted from the list.
     */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /**
     * The read is launched on scope rather than done inside onReceive.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch { readFromDb() }
        }
    }

    init {
        // With RECEIVER_NOT_EXPORTED only broadcasts from this app arrive. Because it is
        // registered on the application context, it must be unregistered in onCleared, or the
        // application keeps the receiver and this view model.
        ContextCompat.registerReceiver(application, receiver,
            IntentFilter(NotificationsRepository.NOTIFICATION_RECEIVED), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
        super.onCleared()
    }

    /**
     * On success both flows are replaced and error is cleared. On an exception, the flows not yet
     * set keep their old values and error gets the message, or toString when the message is null.
     */
    private fun readFromDb() {
        try {
            _notifications.value = db.ReadAllNotifications()
            _unreadCount.value = db.getUnreadNotificationsCount()
            _error.value = null
        } catch (ex: Exception) {
            _error.value = ex.message ?: ex.toString()
        }
    }

    /**
     * Stored notifications are shown before the network fetch. isLoading is set before launch, so
     * the UI sees it at once, and it is cleared only after the second read.
     */
    fun loadAllNotifications() {
        _isLoading.value = true
        scope.launch {
            readFromDb()
            repository.fetchAll()
            readFromDb()
            _isLoading.value = false
        }
    }

    /**
     * Same fetch and reload as loadAllNotifications, but without the first read and without
     * touching isLoading.
     */
    fun updateAllNotifications() {
        scope.launch {
            repository.fetchAll()
            readFromDb()
        }
    }

    fun readNotification(id: Int) = readNotifications(listOf(id))

    fun readNotifications(ids: List<Int>) {
        // Filtered before launch, so it uses the list shown at call time; e.g. ids [3, 7] with
        // only 3 loaded mark just notification 3.
        val selected = _notifications.value.filter { it.notificationId in ids }
        scope.launch {
            selected.forEach { db.EditNotificationIsShown(it.notificationId, true) }
            readFromDb()
            // A failed server call is logged only, and the local read mark stays.
            sendToServer(selected) { barcode, remoteIds ->
                service.markNotificationAsRead(MarkMessagesAsReadedRequest(medorgId, barcode, mainUserPhone, remoteIds))
            }
        }
    }

    fun deleteNotifications(ids: List<Int>) {
        // The caller clears its id list right after this call, so the notifications are taken now.
        val selected = _notifications.value.filter { it.notificationId in ids }
        scope.launch {
            // Notifications without a server id or barcode are deleted only here; sendToServer
            // skips them.
            selected.forEach { db.DeleteNotification(it.notificationId) }
            readFromDb()
            sendToServer(selected) { barcode, remoteIds ->
                service.deleteNotifications(DeleteMessagesRequest(medorgId, barcode, mainUserPhone, remoteIds))
            }
        }
    }

    /** Calls [request] once per patient with the server ids of that patient's notifications. */
    private suspend fun sendToServer(notifications: List<NotificationApp>, request: suspend (String, List<Int>) -> Unit) {
        // e.g. four selected: two of patient A with server ids 10 and 11, one of B with 12, and
        // one with id 0. That gives two requests, A [10, 11] and B [12].
        notifications.filter { it.remoteMessageId > 0 && it.userBarcode != null }
            .groupBy { it.userBarcode!! }
            .forEach { (barcode, items) ->
                try {
                    request(barcode, items.map { it.remoteMessageId })
                } catch (ex: Exception) {
                    // A failure for one patient is logged and the loop goes on to the next.
                    Log.e(TAG, "Failed to send notifications state: $ex")
                }
            }
    }

    /**
     * Null for an unknown id, no image, bytes that are not an image, or any exception.
     */
    suspend fun loadNotificationImage(notificationId: Int): ImageBitmap? {
        return try {
            val notification = db.ReadNotification(notificationId) ?: return null
            // Without a stored image, the server message is fetched with the notification's
            // barcode, or the main user's when it has none. The fetched image is not saved, so the
            // next call fetches again.
            val image = notification.image ?: service.getNotification(GetMessageRequest(
                medorgId, notification.userBarcode ?: mainUserBarcode, mainUserPhone, notification.remoteMessageId)).image
            // Malformed Base64 throws here and ends up in the catch below.
            val bytes = Base64.decode(image ?: return null, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to load notification image: $ex")
            null
        }
    }

    /**
     * Errors are only logged, and the caller gets no result. The phone falls back to the main
     * user's when the user has none.
     */
    fun onStartRecord(user: UserDataModel, remoteMessageId: Int) {
        scope.launch {
            try {
                service.onGoToRecordFromMessage(OnGoToRecordFromMessageRequest(
                    medorgId, getUserBarcode(user.PatientId), user.Phone ?: mainUserPhone, remoteMessageId))
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to send record start: $ex")
            }
        }
    }

    /**
     * The stored notification of server message [remoteId], fetched (GetMessage) and stored when it
     * is not there yet; [onLoaded] runs off the UI thread and only when the notification is had.
     */
    fun preloadNotification(remoteId: Int, userBarcode: String, onLoaded: (NotificationApp) -> Unit) {
        scope.launch {
            try {
                // Checking the database first keeps a server message from being stored twice; the
                // first match is used.
                var notification = db.ReadNotificationsAtRemoteMessageId(remoteId).firstOrNull()
                if (notification == null) {
                    val message = service.getNotification(GetMessageRequest(medorgId, userBarcode, mainUserPhone, remoteId))
                    notification = NotificationApp.fromMessage(message, medorgId, userBarcode)
                    // The value returned by AddNotification becomes notificationId, so onLoaded
                    // gets an item whose local id is set.
                    notification.notificationId = db.AddNotification(notification).toInt()
                    // Reloads so the new item also appears in notifications.
                    readFromDb()
                }
                // Here notification is either the stored one or the one just added; any exception
                // above skips onLoaded.
                onLoaded(notification!!)
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to load notification $remoteId: $ex")
            }
        }
    }

    companion object {
        private const val TAG = "NotificationsViewModel"
    }
}
