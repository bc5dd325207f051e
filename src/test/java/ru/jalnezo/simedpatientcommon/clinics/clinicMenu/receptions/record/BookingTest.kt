/*
 * Drives the booking chain through ReceptionRecordViewModel, checking after each choice which
 * RecordPage comes next. It then books through CreateReceptionRecordViewModel and pays through
 * UserConsentViewModel and OrderPaymentActivity. setUp stores a patient locally, registers it with
 * AddPatientInClinic and makes it the main user. chooseVisit takes its choices from the model's
 * own service, freeCells reads the free schedule cells for the next fourteen days, and create
 * prices the basket before creating the record. fetch reads the payment page without following
 * redirects.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import clinicserver.approveRecord
import clinicserver.markOrderPaid
import clinicserver.recordFromMessageCount
import clinicserver.signedDocuments
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel

/** The booking chain and online payment against the stand-in clinic server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookingTest {
    private lateinit var server: ClinicServer

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var user: UserDataModel

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loadSettings(app)
        val db = ApplicationDataManager.getInstance(app).database
        // The phone and the string given to AddPatientInClinic are the ones later passed to
        // ReceptionRecordsRequest. The returned model's PatientId is used for the next two calls.
        user = db.AddPatient(UserDataModel(0, "9281234567", "Мария", "Иванова", "Сергеевна", "1985-04-12", "ж", true, true, 4, null, false, null, null))
        db.AddPatientInClinic(user.PatientId, 1, "20240117", false)
        db.setMainUser(user.PatientId)
    }

    /** Kind, speciality, worker and branch, services, then the first free cell of the schedule. */
    private fun chooseVisit(record: ReceptionRecordViewModel): DateTimeReceptionRecordCell = runBlocking {
        // Specialities, branches, workers and services come straight from record.getService(), and
        // the picks are fed back into the model.
        val api = record.getService()
        record.setMedorganizationId(1)
        record.loadServiceKinds()
        TestSupport.await { record.serviceKinds.value.isNotEmpty() }
        record.setServiceKind(record.serviceKinds.value.first { it.name == "Приём врача" })
        // Every step is followed by a check of nextPage, so a change to the chain's order fails at
        // the step where it occurs.
        assertEquals(RecordPage.SelectDoctor, record.nextPage)
        val therapist = api.getSpecialities(1, 0, 0, 1).first { it.name == "Терапевт" }
        record.setSelectedDoctor(therapist)
        record.setDoctorId(therapist.id)
        assertEquals(RecordPage.SelectWorkerAndBranch, record.nextPage)
        val branch = api.getBranchesForDoctor(1, therapist.id, 0).first()
        // The branch is set both as the selected model and as an id, the same pairing done for the
        // doctor above.
        record.setSelectedBranch(BranchReceptionRecordModel(branch.id, branch.name))
        record.setBranchId(branch.id)
        record.setSelectedWorker(api.getWorkersInClinic(1, branch.id, therapist.id, 0).first())
        assertEquals(RecordPage.SelectServices, record.nextPage)
        // Only service 101 is chosen, matching the single service id that freeCells asks the
        // schedule for.
        record.setSelectedServices(api.getServices(1, therapist.id).filter { it.id == 101 })
        assertEquals(RecordPage.SelectDate, record.nextPage)
        val cell = freeCells(record).first()
        record.setSelectedReceptionDate(cell.date)
        record.setSelectedTimeList(listOf(cell))
        // The branch id is set again from the chosen cell, so the record uses the cell's branch.
        record.setBranchId(cell.branch_id)
        assertEquals(RecordPage.ConfirmRecord, record.nextPage)
        cell
    }

    private fun freeCells(record: ReceptionRecordViewModel) = runBlocking {
        // The window runs from today to fourteen days ahead. The workers' schedules are flattened
        // to their cells and only free cells are kept, so chooseVisit takes the first free cell in
        // the order returned.
        record.getService().getWorkerCellsForServices(GetWorkerCellsForServicesRequest(
            1, record.branchId.value, record.workerId.value, record.doctorId.value, 0, listOf(101),
            LocalDate.now().toString(), LocalDate.now().plusDays(14).toString()
        )).workers.flatMap { it.schedule }.flatMap { it.cells }.filter { it.free }
    }

    private fun create(record: ReceptionRecordViewModel): CreateReceptionRecordViewModel {
        val create = CreateReceptionRecordViewModel(app)
        create.init(user, record)
        create.prepareReceptionBasket()
        // createRecord runs only once sumDiscount is set. The await after it ends on either an id
        // or an error, so the refused booking in takenSlotIsNoLongerOffered also returns here.
        TestSupport.await { create.sumDiscount.value != null }
        create.createRecord()
        TestSupport.await { create.idr.value != null || create.errorMessage.value != null }
        return create
    }

    @Test
    fun visitIsBookedFromAMessageThroughTheChainAndWaitsForTheClinic() {
        val message = server.addMessage("20240117", "Пора к терапевту", "Запишитесь на осмотр", 2, 1)
        val record = ReceptionRecordViewModel(app)
        val cell = chooseVisit(record)
        val create = create(record)
        assertEquals(1800.0, create.sumTotal.value!!, 0.001)
        // 1800 × 0.95 = 1710, with sumTotal holding the undiscounted price.
        assertEquals(1710.0, create.sumDiscount.value!!, 0.001) // the patient's 5 % discount
        create.confirmRecord(PaymentMethod.PayLater)
        TestSupport.await { create.isConfirmed.value }
        create.sendNotificationStatistics(message) // as the confirm page does for a visit booked from a message
        TestSupport.await { server.recordFromMessageCount(message, create.idr.value!!) == 1 }
        // A lambda, so each call queries the server afresh: once before approveRecord and once
        // after it.
        val records = { runBlocking { record.getService().getUserRecords(ReceptionRecordsRequest(1, 0, "20240117", "9281234567")) } }
        val booked = records().waiting.single()
        assertEquals(cell.date, booked.date)
        // The booked time is the cell's date and start joined by T. For example, a cell starting
        // at 09:30 gives a time beginning with its date, then "T09:30".
        assertTrue(booked.time.startsWith("${cell.date}T${cell.time_start}"))
        server.approveRecord(booked.internetEntryGUID)
        assertEquals(booked.internetEntryGUID, records().approved.single().internetEntryGUID)
    }

    @Test
    fun takenSlotIsNoLongerOffered() {
        val first = ReceptionRecordViewModel(app)
        val cell = chooseVisit(first)
        create(first)
        assertFalse(freeCells(first).any { it.date == cell.date && it.time_start == cell.time_start })
        // The second create reuses the cell already taken by the first booking, and the server's
        // error message contains "занято".
        val second = create(first) // the same slot once more, as from a stale page
        assertTrue(second.errorMessage.value!!.contains("занято"))
    }

    @Test
    fun onlinePaymentIsDetectedAndDocumentsSigned() {
        val record = ReceptionRecordViewModel(app)
        chooseVisit(record)
        val idr = create(record).idr.value!!
        // ActionsService is set up before the consent model registers its receivers and requests
        // the order.
        ActionsService.init(app) // as the application does at start
        val consent = UserConsentViewModel(app)
        consent.registerReceivers()
        consent.createInternetReceptionOrder(user, idr)
        TestSupport.await { consent.orderPayment.value != null }
        val order = consent.orderPayment.value!!
        // Before markOrderPaid the page answers with text saying the order is unpaid. After it,
        // the same URL answers with a Location, and that address is handed to the WebView.
        assertTrue(fetch(order.paymentUrl).second.contains("не оплачен"))
        assertTrue(server.markOrderPaid(order.orderNumber))
        val success = fetch(order.paymentUrl).first!!
        consent.setSignCode("1234")
        val activity = Robolectric.buildActivity(OrderPaymentActivity::class.java, consent.getPaymentIntent()).setup().get()
        val webView = activity.findViewById<WebView>(R.id.wv_browser)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, success)
        // The sign code is set before the payment intent is taken. The count of signed documents
        // for the current record is then awaited at 1 after the success address.
        TestSupport.await { server.signedDocuments(consent.currentRecordGUID.value!!) == 1 }
    }

    @Test
    fun theDatePageShowsTheSavedTimeOnReturn() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val cell = chooseVisit(ViewModelProvider(activity)[ReceptionRecordViewModel::class.java])
        activity.setContent { DateTimeSelectionPage({}, {}) } // back from the confirmation page, the date and time chosen
        TestSupport.framesAfterAnswers(activity)
        assertTrue(TestSupport.texts(activity).contains(cell.time_start))
    }

    /** The payment page as the WebView gets it: its redirect address, or its text. */
    private fun fetch(url: String): Pair<String?, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        // Location is null when there is no redirect. The body is read only on a 200 answer and is
        // empty otherwise, so a redirect yields the address paired with "".
        return location to (if (connection.responseCode == 200) connection.inputStream.readBytes().toString(Charsets.UTF_8) else "")
    }
}
