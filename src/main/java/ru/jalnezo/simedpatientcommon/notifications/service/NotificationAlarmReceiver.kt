package ru.jalnezo.simedpatientcommon.notifications.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper

/**
 * Posts the system push of a stored notification that still needs one, then clears its
 * is_need_push flag so it is posted once.
 */
class NotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(NotificationAlarmManagerCreator.NOTIFICATION_LOCAL_ID, 0)
        val db = ApplicationDataManager.getInstance(context).database
        val notification = db.ReadNotification(id) ?: return
        if (!notification.isNeedPush || notification.isShown) return
        PushNotificationHelper.sendPushNotification(context, notification)
        db.EditNotificationIsNeedPush(id, false)
    }
}
