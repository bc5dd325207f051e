package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import clinicserver.ClinicServer
import clinicserver.promotionEventCount
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.clinics.ClinicsTestData
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromotionsTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        ClinicsTestData.loadClinic()
        TestSupport.loginMainUser()
    }

    @Test
    fun theStripShowsRunningPromotionsAndATapOpensOneWithItsPages() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var selected: Promotion? = null
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, "strip") {
                composable("strip") { PromotionsList { selected = it; nav.navigateToPromotionView() } }
                PromotionScreen(navigateBack = { nav.popBackStack() }, navigateToRecordPage = {})
            }
        }
        TestSupport.await { TestSupport.texts(activity).contains("Скидка 20% на УЗИ") }
        val texts = TestSupport.texts(activity)
        assertTrue(texts.contains("Как подготовиться к анализам"))
        assertFalse("an expired promotion is not shown", texts.contains("Акция прошлого года"))

        synchronized(server) { // the server answers nothing meanwhile, so the page opens before the story's pages come
            TestSupport.click(activity, "Как подготовиться к анализам")
            repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        }
        assertEquals(2, selected?.id)
        val model = ViewModelProvider(activity)[PromotionViewModel::class.java]
        // The story opens on its first page once its pages are fetched.
        TestSupport.await { "Натощак" in TestSupport.texts(activity) }
        TestSupport.await { server.promotionEventCount("show", 2) == 1 }

        // Only the page with a picture has one to load; it is kept for the page's next look.
        assertNull(runBlocking { model.loadPromotionContentItem(21) })
        assertNotNull(runBlocking { model.loadPromotionContentItem(22) })
        assertNotNull(model.getPromotionContentItem(22))

        model.onRecordFromPromotion(2)
        TestSupport.await { server.promotionEventCount("goToRecord", 2) == 1 }

        // "Записаться" of the УЗИ promotion (its doctor, speciality 6) opens the booking chain on that speciality.
        val record = ViewModelProvider(activity)[ReceptionRecordViewModel::class.java]
        var opened = false
        record.startRecord(activity, PromotionRecordType.Doctor, 6, RecordSourceType.Promotion, 1) { opened = true }
        TestSupport.await { opened }
        assertEquals("УЗИ-диагностика", record.selectedDoctor.value!!.name)
        TestSupport.openRecordChain(activity)
        TestSupport.click(activity, "УЗИ органов брюшной полости (комплексное) - 2300.00 ₽")
        TestSupport.click(activity, "Далее")
        TestSupport.await { "OK" in TestSupport.texts(activity) }
        TestSupport.click(activity, "OK") // the note on the service's preparation
        TestSupport.framesAfterAnswers(activity)
        // the worker page picks the first branch and lists its doctors, also when the answers come before the next frame
        assertTrue(TestSupport.texts(activity).containsAll(listOf("ДонМед на Большой Садовой", "Новикова Светлана Юрьевна")))
    }
}
