/*
 * Checks that QuestionnairesViewModel, loaded for the logged-in main user, fills both of its
 * lists: the forms the clinic offers and the forms the patient has completed. The completed list
 * must hold exactly the form seeded on a fresh server.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.app.Application
import clinicserver.ClinicServer
import clinicserver.completeForm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.entities.QuestionaryType

/** Questionnaires: the clinic's list and the patient's completed forms. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuestionnairesTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun questionnairesAndCompletedFormsAreListed() {
        // The login is done in the test because the returned user is what loadQuestionaryList
        // takes.
        val user = TestSupport.loginMainUser()
        val form = server.completeForm("20240117", 2, "<p>Оценка: 5</p>")
        val model = QuestionnairesViewModel(RuntimeEnvironment.getApplication())
        model.loadQuestionaryList(user)
        // Only the completed list is awaited; the offered list is asserted right after, so the
        // test relies on it being filled no later.
        TestSupport.await { model.completedList.value.isNotEmpty() }
        assertEquals(listOf("Оценка качества обслуживания"), model.questionaryList.value.map { it.name })
        assertEquals(QuestionaryType.MedInspectionRequest, model.questionaryList.value[0].questionaryType)
        // completeForm returns the new form's guid, which each completed entry carries as guid.
        assertEquals(listOf(form), model.completedList.value.map { it.guid })
    }
}
