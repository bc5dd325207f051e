/*
 * Drives the notification list and detail composables in a Robolectric ComponentActivity against a
 * freshly reset ClinicServer, with the main user logged in. Each test adds server messages, sets
 * the page content, then calls load, which takes the activity's NotificationsViewModel and runs
 * updateAllNotifications. The first test follows one message from its row into NotificationPage
 * and through its callbacks into the record chain. The second selects a row by long press and
 * deletes it. TestSupport.await polls until server answers reach the screen or the server state.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

/** Notifications list and detail pages against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationsPagesTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        // Server and app are reset for each test, so messages added by one test never show in
        // another. The login goes to this new server, and the activity is built after it.
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /** What the navigation does on every resume of the list. */
    private fun load() = ViewModelProvider(activity)[NotificationsViewModel::class.java].updateAllNotifications()

    @Test
    fun aTappedNotificationOpensItsDetailWhichIsReadAndLeadsToTheRecords() {
        server.addMessage("20240117", "Акция", "Скидка на анализы")
        val recordMessage = server.addMessage("20240117", "Запись подтверждена", "Ждём вас 20 января", 1, 10) // and offers a visit to doctor 10
        // The stored message is changed in place before any load, so the app's first fetch already
        // carries objectId "rec-7", which the records callback must hand back unchanged.
        server.state.messages.first { it.id == recordMessage }.apply { objectType = 2; objectId = "rec-7" }
        var opened: NotificationApp? = null
        activity.setContent { NotificationsListPage { opened = it } }
        load()
        TestSupport.await { "Запись подтверждена" in TestSupport.texts(activity) }
        // Captured now because the next setContent replaces the list; the detail's date is checked
        // against these texts.
        val listTexts = TestSupport.texts(activity)
        TestSupport.click(activity, "Запись подтверждена")
        assertEquals(recordMessage, opened!!.remoteMessageId)

        var records: NotificationApp? = null
        var booking: NotificationApp? = null
        // NotificationPage takes the app's local notificationId, not the server id. Of its seven
        // callbacks, the second is captured as booking and the fourth, which takes two values,
        // keeps only the first as records.
        activity.setContent { NotificationPage(opened!!.notificationId, {}, { booking = it }, {}, { n, _ -> records = n }, {}, {}, {}) }
        // Opening the detail is enough to mark the message read on the server, so the wait is on
        // server state rather than on the screen.
        TestSupport.await { server.state.messages.first { it.id == recordMessage }.readed }
        assertTrue(TestSupport.texts(activity).any { it.contains("Ждём вас 20 января") })
        // Regex.matches needs the whole text to fit the dd.MM.yyyy HH:mm shape, so a longer text
        // that merely contains a date is skipped.
        val date = TestSupport.texts(activity).first { Regex("""\d\d\.\d\d\.\d{4} \d\d:\d\d""").matches(it) }
        assertTrue("the list's date reads as the detail's", date in listTexts)
        TestSupport.click(activity, "Перейти к записям")
        assertEquals("rec-7", records!!.objectId)
        TestSupport.click(activity, "Записаться на приём")
        assertEquals(1 to 10, booking!!.recordObjectType to booking!!.recordObjectID)
        var started = false
        // Hands the booking to ReceptionRecordViewModel: PromotionRecordType.fromInt turns 1 into
        // its enum value, and the server message id goes along with RecordSourceType.Notification.
        ViewModelProvider(activity)[ReceptionRecordViewModel::class.java].startRecord(activity,
            PromotionRecordType.fromInt(booking!!.recordObjectType), booking!!.recordObjectID, RecordSourceType.Notification, recordMessage) { started = true }
        TestSupport.await { started }
        TestSupport.openRecordChain(activity)
        TestSupport.click(activity, "Приём врача")
        TestSupport.framesAfterAnswers(activity)
        // the doctor page picks the doctor's first speciality and branch, also when the answers come before the next frame
        assertTrue(TestSupport.texts(activity).containsAll(listOf("Терапевт", "ДонМед на Большой Садовой")))
    }

    @Test
    fun aLongPressSelectsAndTheBottomBarDeletesTheSelection() {
        server.addMessage("20240117", "Акция", "Скидка на анализы")
        server.addMessage("20240117", "Результаты готовы", "Откройте медицинскую карту")
        activity.setContent { NotificationsListPage { } }
        load()
        TestSupport.await { "Акция" in TestSupport.texts(activity) }
        // The row is the node with a long-click action whose direct children include the text
        // "Акция". Invoking that action directly selects the row, which brings up "Удалить".
        TestSupport.nodes(activity).first { node ->
            node.config.getOrNull(SemanticsActions.OnLongClick) != null &&
                node.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Акция" } == true }
        }.config[SemanticsActions.OnLongClick].action!!.invoke()
        TestSupport.click(activity, "Удалить")

        // The server goes from two messages to one, and the one left must be the unselected row;
        // only then is the screen checked.
        TestSupport.await { server.state.messages.size == 1 }
        assertEquals("Результаты готовы", server.state.messages.single().title)
        TestSupport.await { "Акция" !in TestSupport.texts(activity) }
    }
}
