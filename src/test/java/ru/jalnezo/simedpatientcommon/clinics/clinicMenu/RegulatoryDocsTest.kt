package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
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
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/** Regulatory documents: the clinic's document links and its copyright line. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegulatoryDocsTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun theClinicsDocumentsAreListed() {
        val repository = ClinicRepository.getInstance(RuntimeEnvironment.getApplication())
        repository.fetch()
        TestSupport.await { repository.defaultClinic.value != null }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NavHost(rememberNavController(), RegulatoryDocsRoute) { RegulatoryDocsScreen() } }
        val texts = TestSupport.texts(activity)
        assertEquals(
            listOf("Политика конфиденциальности", "Соглашение об обработке персональных данных", "Пользовательское соглашение"),
            texts.take(3)
        )
        assertTrue(texts.last().contains("ООО «ДонМед»"))
    }
}
