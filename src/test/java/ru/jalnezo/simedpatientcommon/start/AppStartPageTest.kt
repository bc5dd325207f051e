/*
 * Drives AppStartPage in a bare ComponentActivity against a fresh server, after start() first runs
 * the repository refresh. One test makes the server report another clinic id so that loading
 * fails, waits for the retry button, resets the server and checks that the retry reaches onNext.
 * The other test registers a phone through PhoneConfirmationModel and stores a local account with
 * a password the server did not issue. It then walks the reset flow: confirm, enter the SMS code,
 * see the new password, go on. The stored credentials must end with the server's latest password.
 */
package ru.jalnezo.simedpatientcommon.start

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import clinicserver.ClinicState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel

/** The start page: data refresh, error page with retry, password re-entry and reset for a rejected account. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStartPageTest {
    private lateinit var server: ClinicServer
    /**
     * Lazy, so the activity is only built when a test first uses it, after setUp has started the
     * server.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    /** What SimedApplication.onCreate does, then the start page as StartActivity shows it. */
    private fun start(onNext: () -> Unit) {
        ApplicationDataManager.getInstance(activity).updateRepositories(activity)
        // The two empty lambdas are not observed; onNext is the only callback these tests check.
        activity.setContent { AppStartPage(false, {}, {}, onNext) }
    }

    @Test
    fun errorPageRetriesWhenClinicsCannotLoad() {
        // The server serves another clinic for now (stopping it would hand the port to another test JVM).
        server.state = ClinicState(ClinicState.load().data.apply { clinic.addProperty("medOrgId", 2) })
        var next = false
        start { next = true }
        TestSupport.await { "Повторить попытку" in TestSupport.texts(activity) }
        // Restores the server's normal state, so the retry can load the clinics and reach onNext.
        server.reset()
        TestSupport.click(activity, "Повторить попытку")
        TestSupport.await { next }
    }

    @Test
    fun rejectedAccountAsksForPasswordThatCanBeReset() {
        val phone = "9185550123"
        val model = ViewModelProvider(activity)[PhoneConfirmationModel::class.java]
        // Registers the phone on the server first, so the account stored below belongs to a known
        // phone.
        model.requestRegisterPhone(phone)
        TestSupport.await { server.lastCode(phone) != null }
        model.confirmRegisterPhone(phone, server.lastCode(phone)!!)
        TestSupport.await { model.isPhoneConfirmed.value }
        model.resetAll()
        val account = ApplicationDataManager.getInstance(activity).authManager
        // The local password differs from the one the server issued, so the start page finds the
        // account rejected and offers the reset.
        account.createAccount(phone, "old password", "old token")

        var next = false
        start { next = true }
        TestSupport.await(20000) { "Сбросить пароль" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Сбросить пароль")
        TestSupport.await { "ДА" in TestSupport.texts(activity) }
        TestSupport.click(activity, "ДА")
        // The server records each code's purpose. Waiting for reset ensures the code read next is
        // the reset code, not the earlier registration code.
        TestSupport.await { server.state.codes[phone]?.purpose == "reset" && TestSupport.texts(activity).any { it.startsWith("Укажите код") } }
        // Saved before the code is typed, so the next wait can tell when the server has issued a
        // new password.
        val password = server.lastPassword(phone)
        TestSupport.type(activity, server.lastCode(phone)!!, index = 1) // the dialog's field, after the password field
        TestSupport.await { server.lastPassword(phone) != password && server.lastPassword(phone) in TestSupport.texts(activity) }
        TestSupport.click(activity, "Далее")
        TestSupport.await { next }
        // The second item of getCredentials() is the stored password, which must now match the
        // server's latest one.
        assertEquals(server.lastPassword(phone), account.getCredentials().second)
    }
}
