/*
 * Base for handlers that process a PatientAction: subclasses implement handle to act on the
 * action's payload and notify to announce the outcome. The shared ApplicationDataManager, its
 * database and the clinic id are resolved once at construction, and the helper methods reuse them.
 * addNotificationToDatabase stores a notification, fills in its generated id and broadcasts
 * NOTIFICATION_RECEIVED, and the returned object can then be passed to sendPushNotification.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper

abstract class ActionHandler(private val context: Context) {
    protected val dataManager = ApplicationDataManager.getInstance(context)
    protected val db: DBHelper = dataManager.database
    
    /**
     * Read once per handler instance; every notification and barcode lookup made by this handler
     * uses this value.
     */
    protected val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * Основной метод обработки действия
     */
    abstract fun handle(action: PatientAction)
    
    /**
     * Метод для отправки уведомлений о результате выполнения действия
     */
    abstract fun notify(action: PatientAction)
    
    /**
     * Any exception from the lookup is swallowed and returned as null, so a caller cannot tell a
     * failed query from an unknown barcode.
     */
    protected fun getUserIdFromBarcode(barcode: String): Int? {
        return try {
            db.getUserIdByBarcode(medorgId, barcode)
        } catch (e: Exception) {
            null
        }
    }
    
    protected fun addNotificationToDatabase(
        content: String,
        title: String,
        memorandumValue: String = "",
        objectType: Int = 0,
        objectId: String? = "",
        notificationType: NotificationType = NotificationType.Notification,
        userBarcode: String? = null
    ): NotificationApp {
        val dateTime = DateTimeHelper().setDateTimeNowWithoutTimeZone().toString()
        
        val notification = NotificationApp(
            medorgId,
            0,
            title,
            content,
            dateTime,
            null,
            false,
            false,
            notificationType,
            memorandumValue,
            0,
            objectType,
            objectId,
            false,
            0,
            0
        )
        
        // A null barcode leaves whatever value NotificationApp already holds for that field.
        if (userBarcode != null) {
            notification.userBarcode = userBarcode
        }
        
        // The generated id is copied back so the returned object matches its database row before
        // the broadcast goes out.
        val id = db.AddNotification(notification)
        notification.notificationId = id.toInt()
        
        // Отправляем широковещательное сообщение
        sendBroadcast("NOTIFICATION_RECEIVED")
        
        return notification
    }
    
    protected fun sendBroadcast(action: String) {
        val intent = Intent(action)
        // Restricting the intent to this app's package keeps the broadcast from reaching other
        // apps.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
    
    /**
     * Changes the caller's intent in place by setting its package.
     */
    protected fun sendBroadcast(intent: Intent) {
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
    
    protected fun sendPushNotification(notification: NotificationApp) {
        PushNotificationHelper.sendPushNotification(context, notification)
    }
}
