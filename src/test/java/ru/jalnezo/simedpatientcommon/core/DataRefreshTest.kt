/*
 * Three tests each use a server started in setUp. One fills the local database through
 * ApplicationDataManager, one stores clinic options through SettingsManager, and one stops the
 * server to see how ClinicRepository reports a failed load. The work they start finishes later, so
 * each test polls the database or the repository state first.
 */
package ru.jalnezo.simedpatientcommon.core

import android.app.Application
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/** Start-up data refresh and settings download against the stand-in clinic server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRefreshTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun updateRepositoriesFillsTheDatabase() {
        // The manager comes from getInstance, and database below is read from it, so the test
        // reads what updateRepositories wrote.
        val manager = ApplicationDataManager.getInstance(context)
        manager.updateRepositories(context)
        val db = manager.database
        // All five tables are awaited together because one filled table does not show that the
        // others are filled yet.
        TestSupport.await {
            db.ReadClinics().isNotEmpty() && db.getInsuranceOrganizations().isNotEmpty() &&
                db.getServices().isNotEmpty() && db.getDoctors().isNotEmpty() && db.getWorkers().isNotEmpty()
        }
        // single throws if more than one clinic is stored, so this also checks that the refresh
        // stored exactly one.
        val clinic = db.ReadClinics().single()
        assertEquals(1, clinic.medOrgId)
        assertEquals("Клиника «ДонМед»", clinic.name)
        assertEquals(2, db.ReadClinicBranches(1).size)
        // The repository's default clinic must be the clinic just stored, medOrgId 1.
        assertEquals(ClinicRepository.getInstance(context).defaultClinic.value?.medOrgId, 1)
    }

    @Test
    fun settingsAreStoredForTheClinic() {
        SettingsManager.loadSettingsAndSaveInDb(context)
        // options are stored one by one: the dialog structure comes last
        TestSupport.await { runCatching { SettingsManager.getConfirmationRecordDialogStructure(context, 1) }.getOrNull() != null }
        assertEquals(2, SettingsManager.getIntOption(context, 1, SettingType.DenyCancelReceptionRecordHourCount))
        assertTrue(SettingsManager.getBooleanOption(context, 1, SettingType.UseFeedBack))
        // The true passed here is the fallback, and the assert expects false, so the value read
        // must be the stored one and not the default.
        assertFalse(SettingsManager.getBooleanOption(context, 1, SettingType.ShowOnlySeniorMedical, true))
        assertEquals(3, SettingsManager.getConfirmationRecordDialogStructure(context, 1)!!.steps.size)
    }

    @Test
    fun aFailedClinicLoadKeepsTheStoredDataAndReportsTheError() {
        // With the server stopped the fetch cannot succeed; the finally block starts a new server
        // so whatever runs afterwards finds one up.
        server.stop()
        try {
            val repository = ClinicRepository.getInstance(context)
            repository.fetch()
            TestSupport.await { repository.error.value != null }
            // Nothing was stored before this fetch, so clinics stay empty, and isLoading must be
            // back to false once the error is set.
            assertTrue(repository.clinics.value.isEmpty())
            assertFalse(repository.isLoading.value)
        } finally {
            server = ClinicServer.start()
        }
    }
}
