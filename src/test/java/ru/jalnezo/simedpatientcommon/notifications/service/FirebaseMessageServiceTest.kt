/*
 * Hands RemoteMessage objects straight to FirebaseMessageService and checks what follows: stored
 * notifications, posted system notifications, the screen a tap or the service opens, and token
 * registration. setUp starts the server, runs the application's onCreate again, logs in, adds an
 * account and sets up the PIN lock. Each test builds its own service instance, and results arrive
 * later, so tests poll the database, the server state or the rendered texts.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import clinicserver.ClinicServer
import clinicserver.addRecord
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.donmed.MainActivity
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.TestApplication
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * Push: the push server's stand-in is this test, which hands the service a RemoteMessage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
class FirebaseMessageServiceTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication() as SimedApplication

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        context.onCreate() // again, now that the server is up and the singletons are fresh
        TestSupport.loginMainUser()
        // Adds an account to the auth manager alongside the login above.
        ApplicationDataManager.getInstance(context).authManager.createAccount("9281234567", "secret", "token")
        // The PIN lock gets a PIN and a last-active time of now before any MainActivity is started
        // in the tests below.
        PinLockManager.getInstance(context).apply { setPin("1234"); updateLastActive() }
    }

    /**
     * Each call builds a new service instance through Robolectric and runs its onCreate.
     */
    private fun service() = Robolectric.buildService(FirebaseMessageService::class.java).create().get()

    @Test
    fun aPushIsStoredAndShownAsASystemNotification() {
        server.addMessage("20240117", "Запись подтверждена", "Ждём вас на приёме") // an earlier message, fetched with the pushed one
        // remoteId is the server's id for this message, and the push carries it as both objectId
        // and notificationId.
        val remoteId = server.addMessage("20240117", "Результаты готовы", "Анализы готовы, откройте медицинскую карту")
        // The data holds a title and body under gcm.notification keys plus the app's own
        // objectType, objectId, notificationId and clientCard fields.
        val message = RemoteMessage.Builder("clinic@fcm.googleapis.com")
            .addData("gcm.n.e", "1")
            .addData("gcm.notification.title", "Результаты готовы")
            .addData("gcm.notification.body", "Анализы готовы, откройте медицинскую карту")
            .addData("objectType", "0").addData("objectId", "$remoteId")
            .addData("notificationId", "$remoteId").addData("clientCard", "20240117")
            .build()
        service().onMessageReceived(message)

        val db = ApplicationDataManager.getInstance(context).database
        // A count of two shows the push led to a fetch rather than only storing its own text; the
        // next line ties the pushed row to remoteId.
        TestSupport.await { db.ReadAllNotifications().size == 2 }
        assertEquals(remoteId, db.ReadAllNotifications().single { it.title == "Результаты готовы" }.remoteMessageId)
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // single means one system notification was posted for the pushed message, even though two
        // rows were stored.
        assertEquals("Результаты готовы", shown.single().extras.getString("android.title"))

        // A tap opens the message (StartActivity hands the extras on to MainActivity), and no second copy was posted.
        val tap = Intent(context, MainActivity::class.java).putExtras(shadowOf(shown.single().contentIntent).savedIntent)
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // The message's page: the list opens first and then the message, without the other message's row.
        TestSupport.await { TestSupport.layout(main); TestSupport.texts(main).let { "Анализы готовы, откройте медицинскую карту" in it && "Запись подтверждена" !in it } }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.forEach(alarms::fireAlarm) // the fetch's alarm pushes, had it set any, are due
        ShadowLooper.idleMainLooper()
        // The count is read after the alarms fire and the looper idles, so a notification posted
        // by them would also be counted.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun aPushWithoutObjectIdIsStillShown() {
        // Neither objectId nor notificationId is set, yet the title and body must still produce a
        // posted notification.
        service().onMessageReceived(RemoteMessage.Builder("clinic@fcm.googleapis.com")
            .addData("gcm.n.e", "1").addData("gcm.notification.title", "Новости клиники").addData("gcm.notification.body", "Мы открыли новый кабинет")
            .addData("objectType", "0").addData("clientCard", "20240117").build())
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Новости клиники", shown.single().extras.getString("android.title"))
    }

    @Test
    fun aReviewPushOpensTheReviewDialogOfItsVisit() {
        // A record dated two days back; its numeric id, not its guid, is what the push sends as
        // objectId.
        val guid = server.addRecord("20240117", LocalDate.now().minusDays(2))
        val docId = server.state.records.single { it.guid == guid }.id
        service().onMessageReceived(RemoteMessage.Builder("clinic@fcm.googleapis.com")
            .addData("gcm.n.e", "1").addData("gcm.notification.title", "Оцените приём").addData("gcm.notification.body", "Как прошёл приём?")
            .addData("objectType", "4").addData("objectId", "$docId").addData("clientCard", "20240117").build())
        // Here the service itself starts an activity, so the test takes the next started intent
        // instead of building one from a notification.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        // Only the start of the text is matched, so the rest of that line is not checked.
        TestSupport.await { TestSupport.layout(main); TestSupport.texts(main).any { it.startsWith("Пожалуйста, оцените посещение Терапевт") } }
    }

    @Test
    fun aNewTokenIsStoredAndRegistered() {
        // The token must end up in two places: the server's device map under the barcode and local
        // storage read back by getFirebaseToken.
        service().onNewToken("token-42")
        TestSupport.await { server.state.devices["20240117"] != null }
        assertEquals("token-42", server.state.devices["20240117"]!!.token)
        assertEquals("token-42", FirebaseMessageService.getFirebaseToken(context))
    }
}
