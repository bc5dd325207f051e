/*
 * Walks patient registration against ClinicServer, one step at a time, in one bare
 * ComponentActivity whose content each step replaces with setContent. The lazy activity, view
 * model and data manager share that activity, and setUp builds it by touching the manager. It then
 * waits until the clinic list is loaded, since the confirmation step asks about clinic 1. The
 * server exposes the SMS code and password it issued, so the tests type exactly what a user would
 * receive. tearDown destroys the checker service only when a test started one.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.start.WelcomePage

/**
 * Registration as RegistrationSequence runs it: phone and code, password (/token), personal data,
 * PIN, the clinic's confirmation (AuthorizationCheckerService polling CheckAuthorization), welcome.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegistrationTest {
    private lateinit var server: ClinicServer
    /**
     * Lazy so the activity is built only on first use; setUp's use of manager is what creates it.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    /**
     * Scoped to the activity, so every call in a test reaches the same PhoneConfirmationModel.
     */
    private val model by lazy { ViewModelProvider(activity)[PhoneConfirmationModel::class.java] }
    private val manager by lazy { ApplicationDataManager.getInstance(activity) }
    /**
     * Null until waitForClinic runs, so tearDown skips tests that never start the service.
     */
    private var checker: ServiceController<AuthorizationCheckerService>? = null

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        manager.updateRepositories(activity)
        // waitForClinic needs clinic 1 in the repository; without this wait the page could open
        // before the clinic list arrives.
        TestSupport.await { ClinicRepository.getInstance(activity).clinics.value.isNotEmpty() }
    }

    @After
    fun tearDown() {
        checker?.destroy()
    }

    /** The "personal_data" step: the patient becomes the main user (AddProfile's form is the profile area's). */
    private fun addPatient(surname: String, name: String, birthdate: String, phone: String): Int {
        val user = UserDataModel(name, surname)
        user.Patronymic = ""
        user.Birthdate = birthdate
        user.Gender = "W"
        user.Phone = phone
        manager.database.AddPatient(user)
        // AddPatient is called before PatientId is read, and the test depends on that id being set
        // by then; setMainUser then marks this patient as the main user.
        manager.database.setMainUser(user.PatientId)
        return user.PatientId
    }

    /** The "waiting_auth" step with the checker service the page starts. */
    private fun waitForClinic(patientId: Int, onDone: () -> Unit) {
        activity.setContent { ClinicWaitingAuthenticationPage(1, patientId, onDone, {}, {}) }
        // Robolectric records services a page starts but does not run them, so the checker is
        // created here and given one start command (flags 0, start id 1).
        checker = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
    }

    @Test
    fun newPatientKnownToTheClinicIsRegistered() {
        val phone = "9185550123"
        // Held in Compose state, so setting it from a page's callback recomposes the when block
        // and swaps the page.
        var step by mutableStateOf("phone")
        var token: Map<String, String?> = emptyMap()
        activity.setContent {
            when (step) {
                "phone" -> PhoneRegistration { step = "password" }
                "password" -> PasswordPage({ token = it; step = "done" }, {})
            }
        }
        TestSupport.await { "Получить код в СМС" in TestSupport.texts(activity) }
        TestSupport.type(activity, phone)
        TestSupport.click(activity, "Получить код в СМС")
        // Waits both for the server to issue a code and for the code dialog, whose field is typed
        // into next.
        TestSupport.await { server.lastCode(phone) != null && TestSupport.texts(activity).any { it.startsWith("Укажите код") } }
        TestSupport.type(activity, server.lastCode(phone)!!, index = 1) // the dialog's field, after the phone field
        // The password page is confirmed ready once it shows the password the server generated for
        // this phone.
        TestSupport.await { step == "password" && server.lastPassword(phone) in TestSupport.texts(activity) }
        TestSupport.click(activity, "Далее")
        TestSupport.await { step == "done" }
        // Stores the account from the password page's result; the later steps need it.
        manager.authManager.createAccount(phone, token["password"]!!, token["token"])
        assertEquals(phone, token["phone"])

        val patientId = addPatient("Смирнова", "Ольга", "1990-02-17", phone)
        PinLockManager.getInstance(activity).setPin("1234")
        var authorized = false
        waitForClinic(patientId) { authorized = true }
        // A longer timeout, because the service polls the server repeatedly before the clinic
        // answers.
        TestSupport.await(20000) { authorized }
        assertTrue(manager.database.isRegisteredInClinic(1, patientId))
        assertEquals("20250009", manager.database.getUserBarcode(1, patientId))

        var welcomed = false
        // A 100 ms duration keeps the welcome page's wait short before it calls back.
        activity.setContent { WelcomePage(isPinReady = true, durationMs = 100) { welcomed = true } }
        TestSupport.await { welcomed && "Добро пожаловать, Ольга" in TestSupport.texts(activity) }
    }

    @Test
    fun aPastedNumberWithTheCountryCodeGetsACode() {
        activity.setContent { PhoneRegistration {} }
        TestSupport.await { "Получить код в СМС" in TestSupport.texts(activity) }
        TestSupport.type(activity, "+7 918 555-01-23")
        TestSupport.click(activity, "Получить код в СМС")
        // The code is looked up under the bare ten digits, which proves the "+7", spaces and
        // dashes were stripped before the request.
        TestSupport.await { server.lastCode("9185550123") != null }
    }

    @Test
    fun wrongCodeIsRefusedWithTheServerMessage() {
        model.requestRegisterPhone("9185550123")
        TestSupport.await { server.lastCode("9185550123") != null }
        // Picks a code that differs from the one issued, so the confirmation must fail.
        val wrong = if (server.lastCode("9185550123") == "0000") "1111" else "0000"
        model.confirmRegisterPhone("9185550123", wrong)
        TestSupport.await { model.codeError.value != null }
        assertEquals("Неверный код подтверждения", model.codeError.value)
        assertTrue(!model.isPhoneConfirmed.value)
    }

    @Test
    fun unknownPatientGetsTheClinicsRefusal() {
        // This patient exists only in the local database, so the clinic finds no match and
        // refuses.
        val patientId = addPatient("Сидорова", "Анна", "1991-05-05", "9185550123")
        waitForClinic(patientId) {}
        TestSupport.await(20000) { TestSupport.texts(activity).any { it.contains("Авторизация отклонена клиникой") } }
        val text = TestSupport.texts(activity).first { it.contains("Авторизация отклонена клиникой") }
        assertTrue(text, text.contains("В клинике не найден пациент Сидорова Анна"))
        assertTrue("Начать регистрацию заново" in TestSupport.texts(activity))
    }
}
