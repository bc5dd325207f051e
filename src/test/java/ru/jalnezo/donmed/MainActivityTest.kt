/*
 * Runs the real MainActivity under Robolectric against ClinicServer, after setUp has rebuilt the
 * app state that start and login leave behind. The setup order matters: the server and singletons
 * are reset first, onCreate runs again so the app reloads against that server, then the patient,
 * account and PIN are stored. The test drives the screen only through TestSupport: each step types
 * or clicks a semantics node, then polls with await until the expected text appears, while the
 * main looper is pumped between checks.
 */
package ru.jalnezo.donmed

import clinicserver.ClinicServer
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.TestApplication
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/** The main screen as the start leaves it for a registered patient behind an unlocked PIN; a service found by its search opens its page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
class MainActivityTest {
    private lateinit var server: ClinicServer
    /**
     * A getter, not a stored value, so each use reads Robolectric's current application; the cast
     * makes its onCreate callable from setUp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SimedApplication

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        // Must follow freshServerAndApp, which nulls the singletons; without this second onCreate
        // the app would keep state built before the server was reset.
        app.onCreate() // again, now that the server is up and the singletons are fresh
        TestSupport.loginMainUser()
        ApplicationDataManager.getInstance(app).authManager.createAccount("9281234567", "secret", "token")
        // updateLastActive right after setPin leaves the PIN set but the session counted as
        // active, the unlocked state the class describes.
        PinLockManager.getInstance(app).apply { setPin("1234"); updateLastActive() }
    }

    @Test
    fun theMainPageShowsThePatientItsSearchFindsAServiceAndTheDrawerOpensTheClinicsMessages() {
        // Added before the activity is built, so the message is already on the server before the
        // activity makes any request.
        server.addMessage("20240117", "Результаты анализов", "Готовы результаты")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.await { "Мария Иванова" in TestSupport.texts(main) }

        // Services reach the database asynchronously after start; typing before this holds could
        // search an empty table and show no results.
        TestSupport.await { ApplicationDataManager.getInstance(app).database.searchServices("первичный").isNotEmpty() }
        TestSupport.type(main, "первичный")
        // layout is called inside the condition because results composed after the first layout
        // stay empty until a measure pass, which Robolectric never runs by itself.
        TestSupport.await { TestSupport.layout(main); "Медицинские услуги" in TestSupport.texts(main) }
        TestSupport.click(main, "Приём (осмотр, консультация) врача-терапевта первичный")
        TestSupport.await { TestSupport.layout(main); "Стоимость: 1800.00 ₽" in TestSupport.texts(main) }
        // Going back from the service page returns to the main page, where the drawer's messages
        // entry can be clicked.
        main.onBackPressedDispatcher.onBackPressed()

        TestSupport.click(main, "Уведомления")
        TestSupport.await { TestSupport.layout(main); "Результаты анализов" in TestSupport.texts(main) }
    }
}
