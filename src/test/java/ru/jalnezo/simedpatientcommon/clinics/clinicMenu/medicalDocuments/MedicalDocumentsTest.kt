package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.lifecycle.ViewModelProvider
import androidx.core.content.ContextCompat
import clinicserver.ClinicServer
import clinicserver.addRecord
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

/** Medical documents: a visit's extract requested, answered through an action and downloaded to files/docs; the visits by year, a notified visit opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MedicalDocumentsTest {
    private lateinit var server: ClinicServer

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A validated network, as WorkManager's CONNECTED constraint asks for.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun requestedExtractIsDownloadedToFilesDocs() {
        val user = TestSupport.loginMainUser()
        val guid = server.addRecord("20240117", LocalDate.now().minusDays(5))
        server.addRecord("20240117", LocalDate.now().plusDays(5))
        val loaded = mutableListOf<String>()
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loaded.add(intent.getStringExtra(DownloadHelper.ARG_FILE_ID)!!)
            }
        }, IntentFilter(DownloadHelper.FILE_LOADED_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED)

        val model = EMRViewModel(app)
        model.loadEMRData(user)
        TestSupport.await { model.emrRecords.value != null }
        assertEquals(listOf(guid), model.emrRecords.value!!.map { it.internetEntryGUID })

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        model.loadEMRDocs(activity, user, guid)
        TestSupport.await { model.emrRecords.value!!.single().isMedicalDataLoading }
        ActionsService.getInstance().runOnce()
        TestSupport.await { loaded.isNotEmpty() }

        val docs = ApplicationDataManager.getInstance(app).docsDatabase
        val document = docs.readAllDocumentsAtReceptionRecordGUID(guid).single()
        assertEquals(ReceptionDocumentStatus.Success, docs.getDocumentStatus(document.documentGUID))
        assertEquals(listOf(document.documentGUID), loaded)
        val file = File(File(app.filesDir, "docs"), document.documentGUID)
        assertTrue(file.readText().startsWith("%PDF-"))
        val viewer = DocumentViewModel(app).apply { openDocument(document, user.PatientId) }
        assertEquals(file, viewer.file.value)
        model.loadEMRData(user)
        TestSupport.await { model.emrRecords.value!!.single().medicalData?.size == 1 }
        assertEquals(false, model.emrRecords.value!!.single().isMedicalDataLoading)
    }

    @Test
    fun pastVisitsAreListedByYearAndANotifiedVisitOpens() {
        TestSupport.loginMainUser()
        val recent = LocalDate.now().minusDays(3)
        server.addRecord("20240117", recent)
        val older = server.addRecord("20240117", recent.minusYears(1))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ViewModelProvider(activity)[UserDataViewModel::class.java].init()
        activity.setContent { NavHost(rememberNavController(), EMRRoute) { EMRScreen() } }
        TestSupport.await { TestSupport.layout(activity); "Запросить выписку" in TestSupport.texts(activity) }
        val texts = TestSupport.texts(activity)
        // The newest year is opened, the older one stays closed.
        assertTrue(texts.containsAll(listOf("${recent.year} год", "${recent.year - 1} год")))
        assertEquals(1, texts.count { it == "Запросить выписку" })

        // A medical-data notification presets its visit (AppState, NotificationsNavigation): the visit's page opens.
        ViewModelProvider(activity)[EMRViewModel::class.java].setInitialItemId(older)
        val date = recent.minusYears(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        TestSupport.await { TestSupport.layout(activity); "Посещение от $date" in TestSupport.texts(activity) }
    }
}
