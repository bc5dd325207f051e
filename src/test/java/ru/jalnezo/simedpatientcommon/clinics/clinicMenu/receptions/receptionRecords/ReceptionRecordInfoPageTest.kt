/*
 * Composes ReceptionRecordInfoPage and ReceptionRecordsPage in a bare ComponentActivity over
 * records added on the server, and drives them by their visible texts. Records are loaded through
 * ReceptionRecordsViewModel.loadRecords and passed to the page with every callback left empty, so
 * only the page's own behaviour is seen. The tests cover four cases: a cancel refused in the app
 * while the server record stays as it was; what a past visit and a paid online visit offer; a
 * preset visit opening and going back to its list; and a full paid booking. That last case runs
 * through pressing pay, signing with the server's code, the payment web page, and the visit
 * showing its documents signed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.app.Application
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import clinicserver.ClinicServer
import clinicserver.addRecord
import clinicserver.markOrderPaid
import clinicserver.recordState
import androidx.lifecycle.ViewModelProvider
import android.webkit.WebView
import androidx.navigation.compose.rememberNavController
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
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
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.ProfileTestData
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentDialogs
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

/**
 * My visits screen: the list under its tabs, a preselected visit opened under its own tab, the details page refusing a
 * cancel inside the clinic's no-cancel hours with no request sent, and paying a booked visit from its details page,
 * after which the clinic signs its documents.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceptionRecordInfoPageTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun aCancelWithinTheClinicsHoursIsRefusedByTheApp() {
        val app = RuntimeEnvironment.getApplication()
        val user = TestSupport.loginMainUser()
        SettingsManager.loadSettingsAndSaveInDb(app)
        // The no-cancel hour count for id 1 is awaited at its expected value of 2 before the
        // record is added and the page is built.
        TestSupport.await { SettingsManager.getIntOption(app, 1, SettingType.DenyCancelReceptionRecordHourCount) == 2 }
        // A start one hour from now lies inside the 2-hour window. For example, a check at 10:00
        // for a visit at 11:00 is one hour short of the limit, so the cancel is refused. The time
        // is passed to addRecord formatted as HH:mm.
        val start = LocalDateTime.now().plusHours(1)
        val guid = server.addRecord("20240117", start.toLocalDate(), start.format(DateTimeFormatter.ofPattern("HH:mm")))
        val records = ReceptionRecordsViewModel(app).apply {
            loadRecords(user, 1, 0)
            TestSupport.await { userRecords.value != null && !isLoading.value }
        }
        val record = records.userRecords.value!!.approved.single()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The six empty lambdas make every callback of the page do nothing, so the refusal text
        // must come from the page itself.
        activity.setContent { ReceptionRecordInfoPage(ReceptionRecordType.Approved, record, {}, {}, {}, {}, {}, {}) }
        TestSupport.click(activity, "Отменить запись")
        TestSupport.await { TestSupport.texts(activity).any { it.startsWith("Отменить запись позднее, чем за 2 часа до приема") } }
        // The server record's first flag is still false after the click.
        assertFalse(server.recordState(guid)!!.first)
    }

    @Test
    fun aPastVisitOffersItsReviewAndExtractAndAPaidOnlineConsultationItsConference() {
        val app = RuntimeEnvironment.getApplication()
        val user = TestSupport.loginMainUser()
        TestSupport.loadSettings(app)
        // The visit two days ago goes to history. The online visit tomorrow goes to approved, and
        // setting paid on the server state before loading makes it arrive paid.
        server.addRecord("20240117", LocalDate.now().minusDays(2))
        val online = server.addRecord("20240117", LocalDate.now().plusDays(1), speciality = 8) // Онлайн-консультация терапевта
        server.state.records.single { it.guid == online }.paid = true
        // A package under the name in R.string.conferenceApp is made installed before the page is
        // composed, so the paid online visit's join button can be expected at the end.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = app.getString(R.string.conferenceApp) })
        val records = ReceptionRecordsViewModel(app).apply {
            loadRecords(user, 1, 0)
            TestSupport.await { userRecords.value != null && !isLoading.value }
        }.userRecords.value!!
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ReceptionRecordInfoPage(ReceptionRecordType.History, records.history.single(), {}, {}, {}, {}, {}, {}) }
        TestSupport.await { "Показать выписку" in TestSupport.texts(activity) }
        val texts = TestSupport.texts(activity)
        assertTrue(texts.contains("Оценка посещения:"))
        assertFalse(texts.contains("Оплатить") || texts.contains("Отменить запись"))
        // setContent again swaps the same activity to the approved visit's page, so one activity
        // serves both checks.
        activity.setContent { ReceptionRecordInfoPage(ReceptionRecordType.Approved, records.approved.single(), {}, {}, {}, {}, {}, {}) }
        TestSupport.await { "Войти в онлайн-прием" in TestSupport.texts(activity) }
    }

    @Test
    fun myVisitsListsTheUpcomingVisitUnderItsTab() {
        TestSupport.loginMainUser()
        val guid = server.addRecord("20240117", LocalDate.now().plusDays(3))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // init runs on the activity's own ViewModelStore before composing, so the page and these
        // calls share the same model instances.
        ViewModelProvider(activity)[UserDataViewModel::class.java].init()
        // As "Подробнее" of the main page's visit sheet leaves it: the visit's details open under its own tab.
        ViewModelProvider(activity)[ReceptionRecordsViewModel::class.java].setInitialItemId(guid, true)
        activity.setContent { ReceptionRecordsPage(1, 0, false, NextFragment { }, {}, {}) }
        TestSupport.await { TestSupport.layout(activity); "Отменить запись" in TestSupport.texts(activity) }
        // Going back from the opened details returns to the list, whose upcoming tab counts the
        // single record.
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.await { "Предстоящие (1)" in TestSupport.texts(activity) }
    }

    @Test
    fun aBookedVisitIsPaidFromItsPageAndItsDocumentsSigned() {
        val app = RuntimeEnvironment.getApplication()
        val user = TestSupport.loginMainUser()
        TestSupport.loadSettings(app)
        val guid = server.addRecord("20240117", LocalDate.now().plusDays(3))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Every model is taken from this one provider, so the composed page sees the same
        // instances the test configures.
        val models = ViewModelProvider(activity)
        // a clinic that signs contracts, and the visit's patient's identity document on record
        SettingsDBHelper(app).updateSetting(MobileSetting("UseLongPersonContract", "true"), 1, true)
        IdentityDocumentViewModel(app).apply { setCurrentUser(user.PatientId); setIdentityDocument(ProfileTestData.passport(), "") }
        val db = ApplicationDataManager.getInstance(app).database
        // Saving the identity document queues an action. The test waits for it to appear, then
        // runs actions until the patient's identity document status is Success, so the document is
        // on record before paying.
        TestSupport.await { db.activeActions.isNotEmpty() }
        ProfileTestData.runActionsUntil { db.getUserIdentityDocumentStatus(user.PatientId).first == ActionStatus.Success }
        // a son's profile opened before (his card has no identity document): paying signs for the visit's patient, not for him
        val son = ProfileTestData.addSon()
        models[UserDataViewModel::class.java].apply { init(); setCurrentUser(son.PatientId) }
        models[SignDocsViewModel::class.java].setActiveUserMode(false) // as the profile's info page leaves it
        val consent = models[UserConsentViewModel::class.java].apply { registerReceivers() } // as the main screen does
        ActionsService.getInstance().start() // as the app does at start
        models[ReceptionRecordsViewModel::class.java].apply {
            loadRecords(user, 1, 0)
            TestSupport.await { userRecords.value != null }
            // setCurrentRecord comes after the records have loaded, with the guid added above and
            // the Approved type.
            setCurrentRecord(guid, ReceptionRecordType.Approved)
        }
        activity.setContent {
            SetIdentityDocumentDialogs(rememberNavController()) // the main screen's, which answers "Оплатить"
            ReceptionRecordsPage(1, 0, true, NextFragment { }, {}, {})
        }
        TestSupport.await { "Оплатить" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Оплатить")
        // The await needs both the order set in the consent model and the sign button shown.
        TestSupport.await { consent.orderPayment.value != null && "Подписать" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Подписать")
        // After "Подписать" the server issues a code for the user's phone, and that code is typed
        // in.
        TestSupport.await { server.lastCode(user.Phone) != null }
        TestSupport.type(activity, server.lastCode(user.Phone)!!)
        // The intent of the started payment activity is taken from the shadow once one is
        // recorded, and is reused below to build OrderPaymentActivity.
        val payment = shadowOf(activity).let { shadow -> TestSupport.await { shadow.peekNextStartedActivity() != null }; shadow.nextStartedActivity }
        val order = consent.orderPayment.value!!
        // The order is marked paid before the payment URL is fetched. The Location header, read
        // without following redirects, is then the success address.
        assertTrue(server.markOrderPaid(order.orderNumber))
        val success = (URL(order.paymentUrl).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        val paymentPage = Robolectric.buildActivity(OrderPaymentActivity::class.java, payment).setup().get()
        val webView = paymentPage.findViewById<WebView>(R.id.wv_browser)
        // Passing that address to the WebView client acts as the browser reaching it. The visit
        // page then shows its electronic documents and no longer shows the waiting-for-signing
        // text.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, success)
        TestSupport.await { "Электронные документы" in TestSupport.texts(activity) }
        assertFalse(TestSupport.texts(activity).any { it.startsWith("Ожидается подписание документов") })
    }
}
