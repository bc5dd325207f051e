package ru.jalnezo.simedpatientcommon.start

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import clinicserver.ClinicServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import ru.jalnezo.donmed.MainActivity
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.TestApplication
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity

/** The app as the launcher starts it: StartActivity, then the activities it starts. Each test class runs in a JVM of its own. */
abstract class LauncherSteps {
    protected lateinit var server: ClinicServer
    protected val app get() = RuntimeEnvironment.getApplication() as SimedApplication
    private var checker: ServiceController<AuthorizationCheckerService>? = null

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        // A phone's touch mode: there a field's clearFocus does not hand the focus on to the window's first field.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        app.onCreate() // again, now that the server is up and the singletons are fresh
    }

    @After
    fun tearDown() {
        checker?.destroy()
    }

    /** Waits for the activity on screen to start the next one, and starts it as the system would. */
    protected fun next(from: Activity, timeoutMs: Long = 30000): Activity {
        var intent: Intent? = null
        TestSupport.await(timeoutMs) {
            shadowOf(app).nextStartedService?.let { if (checker == null && it.component?.className == AuthorizationCheckerService::class.java.name)
                checker = Robolectric.buildService(AuthorizationCheckerService::class.java, it).create().startCommand(0, 1) }
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Runs the main looper until [text] is on the screen of [activity]; starts any service asked for meanwhile. */
    protected fun see(activity: Activity, text: String, timeoutMs: Long = 30000) = TestSupport.await(timeoutMs) {
        shadowOf(app).nextStartedService?.let { if (checker == null && it.component?.className == AuthorizationCheckerService::class.java.name)
            checker = Robolectric.buildService(AuthorizationCheckerService::class.java, it).create().startCommand(0, 1) }
        TestSupport.texts(activity).any { it.contains(text) }
    }

    protected fun pin(activity: Activity, pin: String) = pin.forEach { TestSupport.click(activity, it.toString()) }

    /** A new user from the launcher: phone and code, password, personal data, PIN, the clinic's confirmation, welcome. */
    protected fun register(): Activity {
        val phone = "9185550123"
        val login = next(Robolectric.buildActivity(StartActivity::class.java).setup().get())
        assertEquals(PhoneLoginActivity::class.java, login.javaClass)
        see(login, "Получить код в СМС")
        TestSupport.type(login, phone)
        TestSupport.click(login, "Получить код в СМС")
        TestSupport.await { server.lastCode(phone) != null && TestSupport.texts(login).any { it.startsWith("Укажите код") } }
        TestSupport.type(login, server.lastCode(phone)!!, index = 1) // the dialog's field, after the phone field
        TestSupport.await { server.lastPassword(phone) in TestSupport.texts(login) }
        TestSupport.click(login, "Далее")
        fillPersonalData(login)
        see(login, "Создайте 4-значный пин-код")
        pin(login, "1234")
        see(login, "Подтвердите")
        pin(login, "1234")
        see(login, "Добро пожаловать, Ольга", 30000)
        return next(login)
    }

    /** AddProfile's form under the registered phone: surname, name, patronymic, birth date, sex, the consent box, confirm. */
    private fun fillPersonalData(login: Activity) {
        see(login, "Фамилия")
        see(login, "+7 (918) 555-01-23")
        listOf("Смирнова", "Ольга", "Викторовна", "17021990").forEachIndexed { i, value -> TestSupport.type(login, value, i) }
        TestSupport.click(login, "Жен")
        val boxes = TestSupport.nodes(login).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        boxes.last().config[SemanticsActions.OnClick].action!!.invoke() // the consent, after "Нет отчества"
        TestSupport.click(login, "Подтвердить")
    }
}

/** A new user from the launcher to the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
class LauncherTest : LauncherSteps() {
    @Test
    fun newUserGoesFromPhoneToTheMainActivity() {
        val main = register()
        assertEquals(MainActivity::class.java, main.javaClass)
        see(main, "Предстоящие посещения")
        assertTrue("Ольга Смирнова" in TestSupport.texts(main))
    }
}
