/*
 * Tests ReceptionRecordsViewModel and ReceptionRecordManagementViewModel without UI, over records
 * added on the server. setUp gives each test a fresh server and the logged-in main user. records()
 * loads the lists anew on every call, and cancel() requests a cancel and asserts that the request
 * was accepted. Whether a cancel holds is settled only after ActionsService.runOnce has run and
 * the database's active actions are empty.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.app.Application
import clinicserver.ClinicServer
import clinicserver.addRecord
import clinicserver.completeForm
import clinicserver.recordState
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel

/** My receptions: the tabs, cancelling a visit (and its refusal) and a review, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceptionsTest {
    private lateinit var server: ClinicServer

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var user: UserDataModel

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        user = TestSupport.loginMainUser()
    }

    /**
     * Builds a new model on every call, so each call reflects the server and local state at that
     * moment.
     */
    private fun records(): ReceptionRecordsViewModel = ReceptionRecordsViewModel(app).apply {
        loadRecords(user, 1, 0)
        TestSupport.await { userRecords.value != null && !isLoading.value }
    }

    @Test
    fun tabsListThePatientsRecordsFromTheServer() {
        val past = server.addRecord("20240117", LocalDate.now().minusDays(10))
        val approved = server.addRecord("20240117", LocalDate.now().plusDays(3))
        val waiting = server.addRecord("20240117", LocalDate.now().plusDays(4), confirmed = false)
        // This record is dated like the approved one but added under another first argument, and
        // it must appear in no tab.
        server.addRecord("20230542", LocalDate.now().plusDays(3))
        val records = records().userRecords.value!!
        assertEquals(listOf(past), records.history.map { it.internetEntryGUID })
        assertEquals(listOf(approved), records.approved.map { it.internetEntryGUID })
        assertEquals(listOf(waiting), records.waiting.map { it.internetEntryGUID })
        // Unconfirmed records (confirmed = false) land in waiting and carry the Waiting record
        // type.
        assertEquals(ReceptionRecordType.Waiting, records.waiting[0].recordType)
    }

    /**
     * Only acceptance of the request is asserted (isCancelRequestSuccess true). A refusal arrives
     * later, after the queued action runs, as the next two tests show.
     */
    private fun cancel(guid: String): ReceptionRecordManagementViewModel = ReceptionRecordManagementViewModel(app).apply {
        setCurrentUser(user)
        setCurrentReception(guid)
        cancelCurrentReception()
        TestSupport.await { isCancelRequestSuccess.value != null }
        assertEquals(true, isCancelRequestSuccess.value)
    }

    @Test
    fun aCancelledRecordIsMarkedUntilItsActionIsAnswered() {
        val guid = server.addRecord("20240117", LocalDate.now().plusDays(3))
        cancel(guid)
        // Right after the request, before any action has run, the visit is already in history with
        // processOfCancellation set.
        assertTrue(records().userRecords.value!!.history.single().processOfCancellation)
        val db = ApplicationDataManager.getInstance(app).database
        ActionsService.getInstance().runOnce()
        // runOnce carries the cancel through, and the emptied activeActions list marks that it has
        // finished.
        TestSupport.await { db.activeActions.isEmpty() }
        val history = records().userRecords.value!!.history.single()
        assertEquals(guid, history.internetEntryGUID)
        assertFalse(history.processOfCancellation)
        assertEquals("the patient's own cancel (\"Отменено\")", 3, history.internetRecordState)
        // An accepted cancel leaves no notification, unlike the refused cancel in the next test.
        assertTrue(db.ReadAllNotifications().isEmpty())
    }

    @Test
    fun aCancelTooCloseToTheVisitIsRefusedWithANotification() {
        // Starting one hour from now, the visit falls inside the no-cancel hours, so the answer to
        // the cancel action is a refusal.
        val start = LocalDateTime.now().plusHours(1)
        val guid = server.addRecord("20240117", start.toLocalDate(), start.format(DateTimeFormatter.ofPattern("HH:mm")))
        cancel(guid)
        ActionsService.getInstance().runOnce()
        val db = ApplicationDataManager.getInstance(app).database
        TestSupport.await { db.activeActions.isEmpty() }
        assertTrue(db.ReadAllNotifications().single().content.startsWith("Не удалось отменить запись на приём. Отменить запись можно"))
        assertFalse(server.recordState(guid)!!.first)
        // After the refusal, the server record's first flag stays false and the visit stays under
        // approved without the in-progress mark.
        assertFalse(records().userRecords.value!!.approved.single().processOfCancellation)
    }

    @Test
    fun aReviewIsStoredOnTheVisit() {
        val guid = server.addRecord("20240117", LocalDate.now().minusDays(2))
        var sent = false
        ReceptionRecordManagementViewModel(app).apply {
            setCurrentUser(user)
            setCurrentReception(guid)
            // 4 is the rating and the string is the review text. The callback is the only
            // completion signal the test waits on.
            sendReview(4, "Внимательный врач", onSuccessCallback = { sent = true })
        }
        TestSupport.await { sent }
        // Reloading the records shows that the review is returned on the history entry.
        val review = records().userRecords.value!!.history.single().review
        assertEquals(4, review.rating)
        assertEquals("Внимательный врач", review.review)
    }

    @Test
    fun theVisitsQuestionnairesAndItsLastFilledFormAreLoaded() {
        SettingsManager.loadSettingsAndSaveInDb(app)
        // The UseQuestionary setting is awaited true before the record and its forms are created.
        TestSupport.await { SettingsManager.getBooleanOption(app, 1, SettingType.UseQuestionary) }
        val guid = server.addRecord("20240117", LocalDate.now().plusDays(2))
        server.completeForm("20240117", 1, "первая", guid)
        // Two forms are completed for the same visit, and only the later one is expected in
        // completedForms.
        val last = server.completeForm("20240117", 1, "вторая", guid)
        val model = ReceptionRecordManagementViewModel(app).apply {
            setCurrentUser(user)
            setCurrentReception(guid)
        }
        TestSupport.await { model.completedForms.value.isNotEmpty() }
        assertEquals(listOf("Анкета перед первичным приёмом"), model.questionnaires.value.map { it.name })
        assertEquals(listOf(last), model.completedForms.value.map { it.guid })
    }
}

