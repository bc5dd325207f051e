/*
 * Runs the FAQ view model against a clinic server started fresh for each test and checks the
 * fetched categories with their questions. fetch returns before the data arrives, so the test
 * waits for a filled list and for loading to end before it reads faq and error.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import android.app.Application
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FAQTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun categoriesComeWithTheirQuestionsAndAnswers() {
        val model = FAQViewModel(RuntimeEnvironment.getApplication())
        model.fetch()
        TestSupport.await { model.faq.value.isNotEmpty() && !model.isLoading.value }
        // Sorting by order makes the check follow each category's order field rather than the
        // order the server sends them in.
        assertEquals(listOf("Запись на приём", "Оплата", "Пустая категория"), model.faq.value.sortedBy { it.order }.map { it.name })
        val booking = model.faq.value.first { it.id == 1 }
        assertEquals("Как записаться к врачу?", booking.questions[0].question)
        assertEquals(2, booking.questions.size)
        assertEquals(null, model.error.value)
    }
}
