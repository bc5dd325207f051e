/*
 * Checks that one pass of ActionsService fully handles a finished action and keeps watching an
 * unfinished one. Two actions are put on the server, one with a result map and one with null, both
 * are registered, and runOnce is called. The test then reads the broadcast, the stored and posted
 * notification and the database's active actions.
 */
package ru.jalnezo.simedpatientcommon.core.actions

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType

/** Actions service: a registered action is polled, its result stored, notified and broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActionsServiceTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
    }

    @Test
    fun aPolledActionIsStoredNotifiedAndBroadcast() {
        val broadcasts = mutableListOf<String>()
        // The receiver listens only for SEND_DMS_DATA_RESULT and records each action name; it is
        // registered before runOnce so no broadcast is missed.
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { broadcasts.add(intent.action!!) }
        }, IntentFilter(ActionsService.SEND_DMS_DATA_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED)
        // This action's result map has success true and policy number 770011, and that number
        // later appears in the stored notification's content.
        val guid = server.state.addAction("20240117", PatientActionType.send_dms_policy_response.patientActionTypeCode, mapOf(
            "barcode" to "20240117", "id" to 7, "insOrgId" to 1, "number" to "770011", "beginDate" to "2026-01-01",
            "endDate" to "2026-12-31", "success" to true, "error" to null, "errorCode" to 0))
        // A null result gives the second action no outcome yet, so it stays in progress.
        val pending = server.state.addAction("20240117", PatientActionType.send_dms_policy_response.patientActionTypeCode, null)
        val service = ActionsService.init(context)
        // Both actions are registered with the same barcode and the request type, while the server
        // holds them under the response type code.
        service.registerAction(guid, "20240117", PatientActionType.send_dms_policy_request)
        service.registerAction(pending, "20240117", PatientActionType.send_dms_policy_request)

        // runOnce does a single polling pass, so the checks below cover exactly what one pass
        // produces.
        service.runOnce()
        TestSupport.await { broadcasts.isNotEmpty() }
        val db = ApplicationDataManager.getInstance(context).database
        // single requires exactly one stored notification, so the pending action must not have
        // produced one.
        val stored = db.ReadAllNotifications().single()
        assertEquals("Ваш полис подтвержден клиникой", stored.title)
        assertTrue(stored.content.contains("#770011"))
        val manager = context.getSystemService(NotificationManager::class.java)
        // Robolectric's shadow NotificationManager lists posted notifications, and android.title
        // is the extras key that holds a notification's title.
        assertEquals("Ваш полис подтвержден клиникой", shadowOf(manager).allNotifications.single().extras.getString("android.title"))
        // Only the finished action is done with; the one in progress is still watched.
        assertEquals(listOf(pending), db.activeActions.map { it.second })
    }
}
