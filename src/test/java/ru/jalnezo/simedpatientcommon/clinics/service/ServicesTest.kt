/*
 * Renders the doctors page for branch 2 of clinic 1 in a bare activity, narrows it by typed text
 * and clicks a speciality. The clicked doctor then goes to DoctorServicesViewModel so the test can
 * check that doctor's services and prices. The page and the view model are linked only through the
 * click callback and the activity's ViewModelProvider.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.clinics.ClinicsTestData
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServicesTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        ClinicsTestData.loadClinic()
    }

    @Test
    fun aSpecialityOfTheListShowsItsServicesWithPrices() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var clicked: DoctorModel? = null
        // The callback stores the tapped item so the services part below can use it.
        activity.setContent { ClinicDoctorsPage(medorgId = 1, branchId = 2) { clicked = it } }
        // the list's items come with a measure pass, which Robolectric runs only when asked (TestSupport.layout)
        TestSupport.await { TestSupport.layout(activity); TestSupport.texts(activity).contains("Невролог") }
        assertTrue("Кардиолог works on Большая Садовая only", "Кардиолог" !in TestSupport.texts(activity))
        // The wait after typing needs Терапевт shown and Невролог gone, so a filter that left
        // other rows in place would not pass.
        TestSupport.type(activity, "тера")
        TestSupport.await { TestSupport.layout(activity); TestSupport.texts(activity).contains("Терапевт") && "Невролог" !in TestSupport.texts(activity) }
        TestSupport.click(activity, "Терапевт")

        val services = ViewModelProvider(activity)[DoctorServicesViewModel::class.java]
        // ViewModelProvider returns the activity's own instance, and the branch 2 passed here
        // matches the branchId the page was built with.
        services.setSelectedDoctor(clicked!!, 2)
        TestSupport.await { !services.isLoading.value && services.filteredServices.value.isNotEmpty() }
        val first = services.filteredServices.value.first { it.id == 101 }
        assertEquals("Приём (осмотр, консультация) врача-терапевта первичный", first.name)
        // A delta of 0.0 requires the price to be exactly 1800.0.
        assertEquals(1800.0, first.price, 0.0)
        // Every listed service must carry the clicked doctor's id, so services of other doctors
        // would fail this check.
        assertTrue(services.filteredServices.value.all { it.doct_id == clicked!!.id })
    }
}
