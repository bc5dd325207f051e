/*
 * Builds a reception reminder notification tied to a server record by guid, stores it in the local
 * database and drives NotificationDialogViewModel through it. The first test drives the view model
 * directly, the second drives it through NotificationDialogPage in an activity. The stored
 * notificationId links the chat to its saved messages, so a second view model on the same
 * notification resumes the chat. The server's records and confirmations show what the chat sent.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import clinicserver.Record
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import java.time.LocalDate

/** Reception reminder chat: the answer confirms the record at the clinic; a reopened chat goes on; the page sends typed help text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationDialogViewModelTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
        TestSupport.loadSettings(context)
    }

    @Test
    fun theAnswerConfirmsTheRecordAndTheChatIsKept() {
        // The record's guid must equal the guid given to NotificationApp below, since the
        // notification names its record only by that guid.
        val record = Record(1, "rec-guid-1", "20240117", 1, 1, 1, LocalDate.now().plusDays(1), "10:00", emptyList())
        server.state.records.add(record)
        val n = NotificationApp(1, 0, "Напоминание о приёме", "Завтра в 10:00", "2026-01-01T10:00:00", null, false, false,
            NotificationType.Notification, "", 0, 5, "rec-guid-1", false, 0, 0).apply { userBarcode = "20240117" }
        // The id returned by AddNotification is set back on the object, so later loads refer to
        // the same stored row.
        n.notificationId = ApplicationDataManager.getInstance(context).database.AddNotification(n).toInt()

        val vm = NotificationDialogViewModel(context)
        // The first model gets setData before loadData; the reopened one below gets only loadData.
        vm.setData(n)
        vm.loadData(n)
        // Waiting for step 1 and the end of loading makes sure the first step's buttons are read
        // rather than an empty state.
        TestSupport.await { !vm.isLoading.value && vm.currentStep.value?.stepNumber == 1 }
        val step = vm.currentStep.value!!
        // Passes the left button's text, action text and next step to nextStep.
        vm.nextStep(step.leftButtonText!!, step.leftButtonActionText, step.leftButtonNextStep)
        // The record object is the one held in the server state, so its confirmed flag shows the
        // answer reached the server.
        TestSupport.await { record.confirmed }
        // Four messages: the question, the chosen answer, the clinic's reply and the closing line.
        assertEquals(listOf("Здравствуйте! Подтверждаете ли Вы свой визит в клинику?", "Подтверждаю",
            "Спасибо! Ждём Вас на приёме.", "Спасибо за ответ!"), vm.messages.value.map { it.message })

        val reopened = NotificationDialogViewModel(context)
        reopened.loadData(n)
        TestSupport.await { !reopened.isLoading.value && reopened.messages.value.size == 4 }
        // A new model loaded from the same notification sees all four messages and stands on the
        // last step, so the chat is not restarted.
        assertEquals(true, reopened.currentStep.value?.lastStep)
    }

    @Test
    fun onThePageTheHelpAnswerSendsTheTypedText() {
        server.state.records.add(Record(1, "rec-guid-2", "20240117", 1, 1, 1, LocalDate.now().plusDays(1), "10:00", emptyList()))
        val n = NotificationApp(1, 0, "Напоминание о приёме", "Завтра в 10:00", "2026-01-01T10:00:00", null, false, false,
            NotificationType.Notification, "", 0, 5, "rec-guid-2", false, 0, 0).apply { userBarcode = "20240117" }
        n.notificationId = ApplicationDataManager.getInstance(context).database.AddNotification(n).toInt()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // setData goes to the activity's own instance before setContent, so the page composes with
        // the notification already set.
        ViewModelProvider(activity)[NotificationDialogViewModel::class.java].setData(n)
        activity.setContent { NotificationDialogPage() }

        TestSupport.await { "Нужна помощь" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Нужна помощь")
        TestSupport.await { "Отправить" in TestSupport.texts(activity) }
        TestSupport.type(activity, "Перенесите на вечер")
        TestSupport.click(activity, "Отправить")
        TestSupport.await { server.state.confirmations.size == 1 }
        // The help path is expected to send confirmationState 14 with the typed text as the
        // comment.
        assertEquals(14, server.state.confirmations[0].get("confirmationState").asInt)
        assertEquals("Перенесите на вечер", server.state.confirmations[0].get("comment").asString)
    }
}
