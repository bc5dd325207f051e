/*
 * Runs the tax certificate flow end to end against a fresh server with the main user logged in. A
 * passport is set first, and the actions loop runs until the database marks it successful; only
 * then is the certificate requested. TaxationRequestViewModel requests a 2024 certificate, and the
 * loop runs until the stored taxation row succeeds. TaxationListViewModel then loads it, the list
 * screen shows it, and a click must leave DocumentViewModel holding the PDF stored under
 * filesDir/docs.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import clinicserver.ClinicServer
import java.io.File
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
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.profile.ProfileTestData

/** Tax certificate request and its result, against the stand-in clinic server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaxCertsTest {
    private lateinit var server: ClinicServer

    /**
     * Getters rather than stored values, so the application and manager are looked up on each use,
     * after setUp has run.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = ApplicationDataManager.getInstance(context)

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun certificateIsRequestedAndItsPdfListed() {
        val user = TestSupport.loginMainUser()
        val idVm = IdentityDocumentViewModel(context)
        idVm.setCurrentUser(user.PatientId)
        idVm.setIdentityDocument(ProfileTestData.passport(), "")
        // The status is the first item of the returned pair; runActionsUntil throws an
        // AssertionError after 10 s without success.
        ProfileTestData.runActionsUntil { manager.database.getUserIdentityDocumentStatus(user.PatientId).first == ActionStatus.Success }

        val request = TaxationRequestViewModel(context)
        request.setPayer(user, true)
        request.setPatient(user)
        request.setYear("2024")
        assertTrue(request.requestCertificate())
        // Two separate waits: the view model's own status, then the stored row, which needs passes
        // of the actions loop to turn successful.
        TestSupport.await { request.status.value == ActionStatus.Success }
        // single() also requires exactly one taxation row for the user.
        ProfileTestData.runActionsUntil { manager.database.getTaxationForUser(user.PatientId).single().status == ActionStatus.Success }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val list = ViewModelProvider(activity)[TaxationListViewModel::class.java]
        list.setUser(user)
        // setYear is called only after the first load has ended, so the year filter applies to
        // loaded data.
        TestSupport.await { !list.isLoading.value }
        list.setYear(2024)
        TestSupport.await { list.taxation.value.isNotEmpty() }
        val cert = list.taxation.value.single()
        assertEquals(ActionStatus.Success, cert.status)
        // The payer is the main user herself, as requested by setPayer(user, true).
        assertEquals("Иванова Мария Сергеевна", cert.payerFIO)
        // the certificate's PDF is downloaded, and the certificate opens from its list item
        activity.setContent { TaxationListScreen(rememberNavController(), list) }
        // layout runs inside each poll, so the composed list is measured before its texts are
        // read.
        TestSupport.await { TestSupport.layout(activity); "Справка для налоговой за 2024 год" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Справка для налоговой за 2024 год")
        // The expected path is filesDir/docs/documentGUID, for the single document stored with the
        // certificate's guid as its reception record.
        val file = File(File(context.filesDir, "docs"), manager.docsDatabase.readAllDocumentsAtReceptionRecordGUID(cert.guid).single().documentGUID)
        // The click must leave the activity-scoped DocumentViewModel holding exactly that file.
        TestSupport.await { ViewModelProvider(activity)[DocumentViewModel::class.java].file.value == file }
    }
}
