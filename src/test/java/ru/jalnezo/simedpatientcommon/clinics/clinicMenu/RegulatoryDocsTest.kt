/*
 * Checks that the regulatory documents page, hosted in a NavHost whose start route is
 * RegulatoryDocsRoute, shows its header and document links in a fixed order. setUp builds a fresh
 * server with TestSupport and logs in the main user. The test then fetches clinics through
 * ClinicRepository and waits for a default clinic before composing the page.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/** Regulatory documents: the page's header and the clinic's document links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegulatoryDocsTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
    }

    @Test
    fun theClinicsDocumentsAreListed() {
        val repository = ClinicRepository.getInstance(RuntimeEnvironment.getApplication())
        repository.fetch()
        // The page is composed only after the repository holds a default clinic.
        TestSupport.await { repository.defaultClinic.value != null }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // As MainScreen registers the route.
        activity.setContent { NavHost(rememberNavController(), RegulatoryDocsRoute) { composable<RegulatoryDocsRoute> { RegulatoryDocsPageContent(it) } } }
        // The last expected text is awaited first, so the equality check runs on the fully
        // composed list. assertEquals then also fixes the order of the texts and rules out any
        // other text.
        TestSupport.await { "Документы клиники" in TestSupport.texts(activity) }
        assertEquals(
            listOf("Нормативные документы", "Пользовательское соглашение", "Политика обработки персональных данных", "Документы клиники"),
            TestSupport.texts(activity)
        )
    }
}
