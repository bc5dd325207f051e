/*
 * Drives the feedback flow through three view models against a fresh clinic server. A problem is
 * created, then found in the patient's problem list, then used as a chat that takes text, a
 * picture and a clinic answer. setUp starts the server, loads the clinic and logs the main user
 * in, in that order, because every later call needs the patient id that the login returns. Each
 * view model call finishes later than it returns, so every step waits on the observed value before
 * going on.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback

import android.app.Application
import android.graphics.Bitmap
import clinicserver.ClinicServer
import clinicserver.answerProblem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.clinics.ClinicsTestData
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemStatus
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsListViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackProblemsTest {
    private lateinit var server: ClinicServer

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds 0 only until setUp copies in the logged-in user's PatientId.
     */
    private var patientId = 0

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        ClinicsTestData.loadClinic()
        patientId = TestSupport.loginMainUser().PatientId
    }

    /**
     * Creates a problem in the booking category and returns the id the server gave it. Categories
     * are loaded first because createProblem takes a category object found by name. The wait on
     * Success is what makes problemId non-null before it is read.
     */
    private fun createProblem(title: String, description: String): Long {
        val add = AddProblemViewModel(app)
        add.loadFeedbackCategories()
        TestSupport.await { add.categories.value != null }
        val category = add.categories.value!!.first { it.name == "Запись на приём" }
        add.createProblem(patientId, category, title, description)
        TestSupport.await { add.status.value == AddProblemStatus.Success }
        return add.problemId.value!!
    }

    @Test
    fun aNewProblemIsListedAndItsChatTakesTextAndPictures() {
        // As the asserts below check, the title is what the list shows and the description becomes
        // the chat's first message.
        val problemId = createProblem("Не вижу свободного времени", "У терапевта на Стачки нет времени на неделю")

        val list = ProblemsListViewModel(app)
        list.loadProblems(patientId)
        TestSupport.await { list.problems.value.isNotEmpty() }
        assertEquals("Не вижу свободного времени", list.problems.value.single().message)

        val chat = ProblemDialogViewModel(app)
        chat.loadProblem(patientId, problemId)
        TestSupport.await { chat.problem.value != null }
        assertEquals(listOf("У терапевта на Стачки нет времени на неделю"), chat.problemMessages.value.map { it.message })

        chat.sendMessage(patientId, "Можно записаться в субботу?")
        // Each send is awaited before the next, so the count grows one step at a time: 2 after the
        // text, 3 after the picture.
        TestSupport.await { chat.problemMessages.value.size == 2 }
        // An 8 by 8 bitmap is turned into bytes and then into Base64, giving a small image body to
        // send with the Image content type.
        val picture = ImageHelper.BytesToBase64(
            ImageHelper.BitmapToByteArray(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        )
        chat.sendMessage(patientId, picture, MessageContentType.Image)
        TestSupport.await { chat.problemMessages.value.size == 3 }
        assertEquals(MessageSource.Patient, chat.problemMessages.value.last().source)

        // The clinic answers; on reload the list counts the unread answer and the picture comes by its own request.
        server.answerProblem(problemId, "Да, в субботу с 9:00")
        chat.loadProblem(patientId, problemId)
        TestSupport.await { chat.problemMessages.value.size == 4 }
        // Index 2 is the picture: 0 is the description, 1 the typed question, 2 the image and 3
        // the clinic's answer. After the reload its message text is empty.
        val pictureId = chat.problemMessages.value[2].messageId
        assertEquals("", chat.problemMessages.value[2].message)
        assertNotNull(runBlocking { chat.loadImage(patientId, pictureId) })
        list.loadProblems(patientId)
        // The unread count is checked only after a fresh loadProblems, since the earlier list was
        // loaded before the answer existed.
        TestSupport.await { list.problems.value.single().unreadedMessagesCount == 1 }
    }

    @Test
    fun aProblemTheClinicRefusesReportsAnError() {
        val add = AddProblemViewModel(app)
        // Category 99 is built by hand rather than taken from loaded categories, and this create
        // is expected to end in Error.
        add.createProblem(patientId, ProblemCategory(99, "Нет такой"), "Тема", "Описание")
        TestSupport.await { add.status.value == AddProblemStatus.Error }
        // A failed create leaves problemId null, so callers can detect the failure from it as well
        // as from status.
        assertEquals(null, add.problemId.value)
    }
}
