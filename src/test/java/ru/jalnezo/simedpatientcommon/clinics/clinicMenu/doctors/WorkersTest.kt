/*
 * Drives WorkersViewModel directly, with no UI. It calls reset and then update(1), and once
 * loading has ended it selects speciality id 2. It then checks that the filtered workers narrow to
 * that speciality's single worker and asks the model for that worker's nearest free day.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.app.Application
import clinicserver.ClinicServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport

/** Doctors list: speciality filter and the nearest free day from the doctor's schedule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkersTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun specialityFilterAndNearestFreeDay() {
        val model = WorkersViewModel(RuntimeEnvironment.getApplication())
        model.reset()
        model.update(1)
        // update(1) loads in the background, so doctors is read only after isWorkersLoading turns
        // false.
        TestSupport.await { !model.isWorkersLoading.value }
        assertTrue(model.doctors.value.any { it.name == "Кардиолог" })
        model.setSelectedDoctorId(2)
        assertEquals("Кардиолог", model.selectedDoctor.value.name)
        assertEquals(listOf("Соколов"), model.filteredWorkers.value.map { it.surname })
        // getWorkerFreeDay is a suspend call, so runBlocking waits for its result. The !! fails
        // the test if the result is null.
        val day = runBlocking { model.getWorkerFreeDay(model.filteredWorkers.value[0], 2, 1) }!!
        assertTrue(day.exists && day.message.startsWith("Ближайшая запись на"))
    }
}
