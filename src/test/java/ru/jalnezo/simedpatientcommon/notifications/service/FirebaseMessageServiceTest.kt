package ru.jalnezo.simedpatientcommon.notifications.service

import android.app.Application
import android.app.NotificationManager
import clinicserver.ClinicServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager

/**
 * Push (job 21): the push server's stand-in is this test, which hands the service a RemoteMessage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirebaseMessageServiceTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
    }

    private fun service() = Robolectric.buildService(FirebaseMessageService::class.java).create().get()

    @Test
    fun aPushIsStoredAndShownAsASystemNotification() {
        val remoteId = server.addMessage("20240117", "Результаты готовы", "Анализы готовы, откройте медицинскую карту")
        val message = RemoteMessage.Builder("clinic@fcm.googleapis.com")
            .addData("gcm.n.e", "1")
            .addData("gcm.notification.title", "Результаты готовы")
            .addData("gcm.notification.body", "Анализы готовы, откройте медицинскую карту")
            .addData("objectType", "0").addData("objectId", "$remoteId")
            .addData("notificationId", "$remoteId").addData("clientCard", "20240117")
            .build()
        service().onMessageReceived(message)

        val db = ApplicationDataManager.getInstance(context).database
        TestSupport.await { db.ReadAllNotifications().isNotEmpty() }
        assertEquals(remoteId, db.ReadAllNotifications().single().remoteMessageId)
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Результаты готовы", shown.single().extras.getString("android.title"))
    }

    @Test
    fun aNewTokenIsStoredAndRegistered() {
        service().onNewToken("token-42")
        TestSupport.await { server.state.devices["20240117"] != null }
        assertEquals("token-42", server.state.devices["20240117"]!!.token)
        assertEquals("token-42", FirebaseMessageService.getFirebaseToken(context))
    }
}
