/*
 * Builds and posts system notifications for NotificationApp records. build first makes sure the
 * channel exists, then fills in the title and expandable text. When asked, it also attaches a tap
 * action that launches the app's launcher activity, carrying the notification's target and ids as
 * extras. sendPushNotification builds with both options on and posts under notificationId.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

/**
 * Системные уведомления о [NotificationApp].
 * Нажатие на уведомление открывает приложение с параметрами, которые читает AppState.
 */
class PushNotificationHelper(private val context: Context) {

    /**
     * [openApp] - открывать приложение по нажатию, [autoCancel] - скрывать уведомление по нажатию.
     */
    fun build(notification: NotificationApp, openApp: Boolean, autoCancel: Boolean): Notification {
        // Called on every build; creating a channel with an id that already exists does not add a
        // second channel.
        createChannel()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(notification.title)
            .setContentText(notification.content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(autoCancel)
        if (openApp) {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // If the package has no launch intent, the notification is shown without a tap action.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("target_type", notification.objectType)
                intent.putExtra("target_id", notification.objectId)
                // The extra is -1 when the type is null, otherwise the enum ordinal.
                intent.putExtra("notificationType", notification.type?.ordinal ?: -1)
                intent.putExtra("notificationLocalId", notification.notificationId)
                // The remote id goes out as a string, while the local id stays an int.
                intent.putExtra("notificationId", notification.remoteMessageId.toString())
                intent.putExtra("clinic_id", notification.clinicId)
                intent.putExtra("clientCard", notification.userBarcode)
                // The request code is notificationId, so notifications with different ids keep
                // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an existing
                // PendingIntent with the same id, and FLAG_IMMUTABLE stops the receiver from
                // altering the intent.
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        context, notification.notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
        }
        return builder.build()
    }

    private fun createChannel() {
        // Channels exist only from Android O; on older versions, PRIORITY_HIGH on the builder
        // takes the place of the channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    companion object {
        const val CHANNEL_ID = "simed_notifications"
        private const val CHANNEL_NAME = "Уведомления"

        @JvmStatic
        fun sendPushNotification(context: Context, notification: NotificationApp) {
            val push = PushNotificationHelper(context).build(notification, true, true)
            // Posting with an id already in use replaces the notification shown under it.
            NotificationManagerCompat.from(context).notify(notification.notificationId, push)
        }
    }
}
