/*
 * Handles Firebase Cloud Messaging callbacks. Messages whose notification has a body go to
 * sendNotification, which refreshes stored notifications through the repository and then, by
 * objectType, posts a local notification or opens the main activity. A notification without a body
 * triggers action only for objectType "101", and data-only messages always do. action wakes a
 * running ActionsService or runs it once. onNewToken saves the token to shared preferences, where
 * getFirebaseToken reads it back, and registers it with the server for the current user.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.RegisterDeviceRequest
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper
import ru.jalnezo.simedpatientcommon.core.repository.NotificationsRepository

class FirebaseMessageService : FirebaseMessagingService() {

    /**
     * Lazy, so the service is handed to NotificationsRepository as a Context only when the first
     * message is handled, not while the service object is still being constructed.
     */
    private val _repository by lazy { NotificationsRepository(this, true) }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.notification != null){
            if (remoteMessage.notification!!.body != null){
                sendNotification(remoteMessage)
                return
            }

            // A notification without a body only triggers the background actions for objectType 101
            if (remoteMessage.data["objectType"] == "101") action()
            return
        }

        // Messages with no notification part reach the background actions whatever their
        // objectType.
        action()
    }

    private fun action(){
        // Initializes ActionsService on demand so getInstance is usable here; a running instance
        // is woken rather than started again, otherwise a single pass is run.
        if (!ActionsService.isInitialized()) ActionsService.init(this)
        if (ActionsService.getInstance().isRunning) ActionsService.getInstance().wakeUp()
        else ActionsService.getInstance().runOnce()
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        // The token is saved before registration is attempted, so it stays stored locally even if
        // the network call fails.
        saveToken(token)
        registerToken(token)
    }

    /** The new token is registered (RegisterDevice) for the selected patient of the account. */
    private fun registerToken(token: String) {
        val db = ApplicationDataManager.getInstance(this).database
        val medorgId = DataPathDefault.clinicIdLoadFromXml(this)
        // Values are read on the calling thread, and nothing is registered when there is no
        // current user. The phone comes from the main user, then the current user, else an empty
        // string, and the barcode is looked up for the configured clinic and the user's PatientId.
        // Failures are only logged.
        val user = db.currentUser ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient.getService(this@FirebaseMessageService).registerDevice(RegisterDeviceRequest(medorgId,
                    db.getUserBarcode(medorgId, user.PatientId) ?: "", db.mainUser?.Phone ?: user.Phone ?: "", token, packageName))
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to register firebase token: $ex")
            }
        }
    }

    private fun saveToken(currentToken: String) {
        val sharedPreferences =
            getSharedPreferences(SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // apply writes asynchronously; the key is the same string as the preferences file name.
        editor.putString(FIREBASE_TOKEN, currentToken)
        editor.apply()
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        // The repository refresh runs before objectType is parsed, so it happens even when
        // objectType is missing or not numeric. A missing value becomes an empty string, toInt
        // throws, and the error is only logged.
        loadNotificationInBD(remoteMessage)
        try {
            val objectType = (remoteMessage.data["objectType"] ?: "").toInt()
            actionProcessing(objectType, remoteMessage.data, remoteMessage.notification)
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Received invalid linkedObjectType")
            e.printStackTrace()
        }
    }

    private fun actionProcessing(objectType: Int, data: Map<String,String>, notification: RemoteMessage.Notification?){
        // Map lookups return null rather than throw, so a missing objectId or clientCard gives
        // null, not the defaults. notificationId falls back to 0 when missing or non-numeric,
        // because the !! or toInt throws inside the try.
        var objectId: String? = "-1"
        try { objectId = data["objectId"] } catch (_: Exception){}

        var userCard: String? = null
        try { userCard = data["clientCard"]} catch (_: Exception){}

        var notificationId = 0
        try { notificationId = data["notificationId"]!!.toInt() } catch (_: Exception){}

        // reception_record, SiMedMobileProblem and notification post a notification;
        // DocumentForReview and ReceptionRecordReminder open the main activity at once instead;
        // other types are ignored.
        when(ApplicationNotificationType.getValue(objectType)){
            ApplicationNotificationType.reception_record ->{
                showNotification(notification, NotificationType.ReceptionRecord, notificationId, objectType, objectId, userCard)
            }
            ApplicationNotificationType.SiMedMobileProblem ->{
                showNotification(notification, NotificationType.SiMedMobileProblem, notificationId, objectType, objectId, userCard)
            }
            ApplicationNotificationType.notification ->{
                showNotification(notification, NotificationType.Notification, notificationId, objectType, objectId, userCard)
            }
            ApplicationNotificationType.DocumentForReview ->{
                val intent = Intent(
                    this,
                    (application as SimedApplication).getMainActivityClass()
                )
                // Needed because the activity is started from a service, not from an activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("target_type", objectType)
                intent.putExtra("clientCard", userCard)
                intent.putExtra("DOC_ID", objectId)
                startActivity(intent)
            }
            ApplicationNotificationType.ReceptionRecordReminder ->{
                val context: Context = this
                val intent = Intent(
                    context,
                    (application as SimedApplication).getMainActivityClass()
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("target_type", objectType)
                // Unlike the document case, the reminder passes the configured clinic id and sends
                // objectId as target_id.
                intent.putExtra("clinic_id", DataPathDefault.clinicIdLoadFromXml(context))
                intent.putExtra("target_id", objectId)
                startActivity(intent)
            }
            ApplicationNotificationType.DocumentForReviewAdvanced ->{
                // The raw notificationId string is passed as objectId, so the generated id for
                // this type is built from notificationId rather than from the message's objectId.
                showNotification(notification, NotificationType.DocumentForReviewAdvanced, notificationId, objectType, data["notificationId"], userCard)
            }
            else -> {}
        }
    }

    /**
     * Combines objectType and objectId into one int: objectType 3 with objectId "42" gives 30042,
     * and a null or non-numeric objectId gives 30000. The same pair always yields the same id.
     */
    private fun getGenerateIdNotification(objectType: Int, objectId: String?): Int {
        var objId = 0
        try {
            objId = objectId?.toInt() ?: 0
        } catch (e: NumberFormatException) {
        }
        return objectType * 10000 + objId
    }

    private fun showNotification(notification: RemoteMessage.Notification?, notificationType: NotificationType,
                                 idInSystem: Int, objectType: Int, objectId: String?, userBarcode: String?) {
        val id = getGenerateIdNotification(objectType, objectId)
        // The !! holds on this path because sendNotification is called only when the message has a
        // notification part.
        val msgBody = notification!!.body
        val msgTitle = notification.title
        val dt = DateTimeHelper().setDateTimeNow().toString()
        val clinicId = DataPathDefault.clinicIdLoadFromXml(this)
        // A null or empty body posts nothing and sends no broadcast, though the repository refresh
        // has already run.
        if (msgBody != null && msgBody != "") {
            val notificationObject =
                NotificationApp(clinicId, id, msgTitle, msgBody, dt, null, false, false,
                    notificationType, "", idInSystem, objectType, objectId, false, 0, 0)
            notificationObject.userBarcode = userBarcode
            PushNotificationHelper.sendPushNotification(this, notificationObject)
            if (notificationType == NotificationType.ReceptionRecord) {
                sendBroadcast("ru.jalnezo.reception_record")
            }
        }
    }

    private fun loadNotificationInBD(remoteMessage: RemoteMessage) {
        var cardUser = ""
        try { cardUser = remoteMessage.data["clientCard"] ?: "" } catch (_: Exception){}

        // An empty or missing clientCard uses fetch; otherwise fetchForUser is called with that
        // card.
        if (cardUser.isEmpty()) _repository.fetch(true)
        else _repository.fetchForUser(cardUser, true)
    }

    private fun sendBroadcast(category: String) {
        val i = Intent(category)
        // setPackage limits delivery to receivers inside this app.
        i.setPackage(packageName)
        sendBroadcast(i)
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"

        /**
         * Both constants hold the same string, used as the preferences file name and as the key
         * inside it.
         */
        const val SHARED_PREFERENCES_FIREBASE = "FIREBASE_NOTIFICATION_TOKEN"
        const val FIREBASE_TOKEN = "FIREBASE_NOTIFICATION_TOKEN"

        @JvmStatic
        @Throws(Exception::class)
        fun getFirebaseToken(context: Context): String? {
            val sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE)
            // "-1" is the default for a token that was never saved, so callers get an exception
            // rather than a value before onNewToken has stored one; @JvmStatic lets Java call this
            // as a static method.
            val token = sharedPreferences.getString(FIREBASE_TOKEN, "-1")
            if (token == "-1") {
                throw Exception("not token")
            }
            return token
        }
    }
}
