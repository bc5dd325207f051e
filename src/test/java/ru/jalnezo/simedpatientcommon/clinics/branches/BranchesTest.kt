/*
 * Checks the clinic's branches as loaded from ClinicServer: the list items show each branch's
 * texts, and the map page puts a pin for each branch. setUp resets the server and singletons and
 * waits for the clinic data, which the branches getter then reads from ClinicRepository. The map
 * test finds the MapView by walking the view tree and reads its placemarks.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import clinicserver.ClinicServer
import com.yandex.mapkit.mapview.MapView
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
import ru.jalnezo.simedpatientcommon.clinics.ClinicsTestData
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BranchesTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        ClinicsTestData.loadClinic()
    }

    /**
     * Read anew on each use; the !! relies on loadClinic having filled defaultClinic in setUp.
     */
    private val branches get() = ClinicRepository.getInstance(RuntimeEnvironment.getApplication()).defaultClinic.value!!.branches

    @Test
    fun theListShowsBothBranchesWithAddressPhonesAndHours() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A plain Column with no lazy list, so every item is composed at once and can be read with
        // no extra layout pass.
        activity.setContent { Column { branches.forEach { BranchListItem(it) {} } } }
        val texts = TestSupport.texts(activity)
        for (text in listOf(
            "ДонМед на Большой Садовой", "ул. Большая Садовая, 47", "+7 (863) 201-47-15", "Пн–Пт 08:00–20:00, Сб 09:00–15:00, Вс — выходной",
            "ДонМед на Стачки", "пр. Стачки, 215", "+7 (863) 303-28-60",
        )) assertTrue("$text in $texts", texts.any { it.contains(text) })
    }

    @Test
    fun theMapPutsAPinPerBranchAndOpensTheChosenOne() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { YandexMapPage(branchId = 2) }
        // At least two pins, one per branch; more may follow as the data is emitted again.
        TestSupport.await { (findMap(activity.window.decorView)?.map?.mapObjects?.placemarks?.size ?: 0) >= 2 }
        // Each new value of the clinic data puts its pins again, on the same places.
        val pins = findMap(activity.window.decorView)!!.map.mapObjects.placemarks.map { it.geometry.latitude to it.geometry.longitude }
        // distinct drops the repeated pins and keeps first-seen order, so the pins must be placed
        // in the branches' order.
        assertEquals(branches.map { it.latitude to it.longitude }, pins.distinct())
        // branchId = 2 is expected to show that branch's address, pr. Stachki 215.
        TestSupport.await { TestSupport.texts(activity).any { it.contains("пр. Стачки, 215") } }
    }

    /**
     * Depth-first; the first MapView found wins, and null means none exists yet.
     */
    private fun findMap(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMap(view.getChildAt(it)) }
        else -> null
    }
}
