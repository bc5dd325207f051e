/*
 * Posts a broadcast alarm that makes NotificationAlarmReceiver show the stored notification with
 * the given local id.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Schedules the system push of a stored notification (NOTIFICATION row) through AlarmManager;
 * NotificationAlarmReceiver posts it when the alarm fires.
 */
object NotificationAlarmManagerCreator {
    const val NOTIFICATION_LOCAL_ID = "notificationLocalId"

    fun createPushAlarmManager(context: Context, notificationLocalId: Int) {
        val intent = Intent(context, NotificationAlarmReceiver::class.java)
        intent.putExtra(NOTIFICATION_LOCAL_ID, notificationLocalId)
        // The notification id serves as the request code, so each notification has its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, notificationLocalId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The trigger time is now, so the alarm fires at once and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent)
    }
}
