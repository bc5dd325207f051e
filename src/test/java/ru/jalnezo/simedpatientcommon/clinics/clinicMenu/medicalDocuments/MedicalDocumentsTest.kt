/*
 * Exercises the medical record screen from start to finish. Visits added on the server are loaded
 * through EMRViewModel, an extract request is carried through by ActionsService, and
 * DownloadHelper writes the file under filesDir/docs and broadcasts FILE_LOADED_BROADCAST with the
 * file id. The first test then drives the composed EMRScreen to save that file to Downloads
 * through MediaStore, open it through DocumentViewModel, and fetch it again to see the Error
 * status. The second test checks that visits are grouped by year and that a visit preset with
 * setInitialItemId opens its page.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.core.content.ContextCompat
import clinicserver.ClinicServer
import clinicserver.addRecord
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

/** Medical documents: a visit's extract requested, answered through an action, downloaded to files/docs, opened and saved; the visits by year, a notified visit opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MedicalDocumentsTest {
    private lateinit var server: ClinicServer

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun requestedExtractIsDownloadedOpenedAndSaved() {
        val user = TestSupport.loginMainUser()
        // Only the visit five days ago is expected in the record list. The visit five days ahead
        // is added so the emrRecords assertion shows that it is left out.
        val guid = server.addRecord("20240117", LocalDate.now().minusDays(5))
        server.addRecord("20240117", LocalDate.now().plusDays(5))
        val loaded = mutableListOf<String>()
        // The receiver is registered before any download starts, so no broadcast is missed. The
        // size of loaded later counts the reported loads: one for the first download and one for
        // the failed refetch.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loaded.add(intent.getStringExtra(DownloadHelper.ARG_FILE_ID)!!)
            }
        }, IntentFilter(DownloadHelper.FILE_LOADED_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[EMRViewModel::class.java]
        model.loadEMRData(user)
        TestSupport.await { model.emrRecords.value != null }
        assertEquals(listOf(guid), model.emrRecords.value!!.map { it.internetEntryGUID })

        ViewModelProvider(activity)[UserDataViewModel::class.java].init() // the active user, as MainScreen sets it
        activity.setContent { NavHost(rememberNavController(), EMRRoute) { EMRScreen() } }
        // After loadEMRDocs the record is awaited in its loading state. The loaded broadcast is
        // awaited only after one ActionsService.runOnce pass.
        model.loadEMRDocs(activity, user, guid)
        TestSupport.await { model.emrRecords.value!!.single().isMedicalDataLoading }
        ActionsService.getInstance().runOnce()
        TestSupport.await { loaded.isNotEmpty() }

        val docs = ApplicationDataManager.getInstance(app).docsDatabase
        // single() requires exactly one document for the visit. Its status must be Success, its id
        // must be the one broadcast, and the file named by its documentGUID under filesDir/docs
        // must begin with the PDF header "%PDF-".
        val document = docs.readAllDocumentsAtReceptionRecordGUID(guid).single()
        assertEquals(ReceptionDocumentStatus.Success, docs.getDocumentStatus(document.documentGUID))
        assertEquals(listOf(document.documentGUID), loaded)
        val file = File(File(app.filesDir, "docs"), document.documentGUID)
        assertTrue(file.readText().startsWith("%PDF-"))

        // The visit's page: its extract is saved to Downloads (MediaStore; the stream stands in for the file there) ...
        val downloads = ByteArrayOutputStream()
        // The URI ends in id 1, so the test expects the save to insert the first Downloads row of
        // this resolver. Anything written to that URI lands in the in-memory stream.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), downloads)
        TestSupport.await { TestSupport.layout(activity); document.title in TestSupport.texts(activity) }
        TestSupport.click(activity, document.title) // the visit's row in the list
        TestSupport.await { TestSupport.layout(activity); "Обновить выписку" in TestSupport.texts(activity) }
        // The save control is chosen as the first button node with no child nodes. The test
        // therefore depends on that button coming first in node order and having no text child.
        val save = TestSupport.nodes(activity).first { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.children.isEmpty() }
        save.config[SemanticsActions.OnClick].action!!.invoke()
        TestSupport.await { ShadowToast.getTextOfLatestToast() == "Файл сохранён в папку \"Загрузки\"" }
        // Exactly one insert is expected, and its RELATIVE_PATH must be the standard Downloads
        // directory. The stream must then hold the file from filesDir/docs byte for byte.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(file.readBytes(), downloads.toByteArray())
        // ... and opens in the viewer, which is handed the file (Robolectric's PdfRenderer renders no page of it).
        TestSupport.click(activity, document.title)
        // The check is on the file handed to DocumentViewModel, compared with the file in
        // filesDir/docs.
        TestSupport.await { ViewModelProvider(activity)[DocumentViewModel::class.java].file.value == file }

        // Fetched again once the server has dropped it, the download fails: the file already there is not taken as loaded.
        DownloadHelper(app).getFile(GetTransferDataRequest(1, "20240117", user.Phone, document.documentGUID))
        TestSupport.await { loaded.size == 2 }
        assertEquals(ReceptionDocumentStatus.Error, docs.getDocumentStatus(document.documentGUID))
    }

    @Test
    fun pastVisitsAreListedByYearAndANotifiedVisitOpens() {
        TestSupport.loginMainUser()
        // Dates are taken relative to today, so the years built below stay consistent on any run
        // day. The older visit lies exactly one year earlier, so it falls in the previous year's
        // group.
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
        // Only one request button is counted, because only the expanded year shows its visit's
        // button.
        assertEquals(1, texts.count { it == "Запросить выписку" })

        // A medical-data notification presets its visit (AppState, NotificationsNavigation): the visit's page opens.
        ViewModelProvider(activity)[EMRViewModel::class.java].setInitialItemId(older)
        // The visit page's title uses day.month.year with a two-digit day and month, formatted
        // here from the older visit's date.
        val date = recent.minusYears(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        TestSupport.await { TestSupport.layout(activity); "Посещение от $date" in TestSupport.texts(activity) }
    }
}
