/*
 * Checks the questionnaires screen and the form activity under Robolectric, each test against a
 * fresh clinic server with the main user logged in. The first test seeds one completed form,
 * renders QuestionnairesPage in a bare ComponentActivity and checks three things: both sections
 * show, the start button launches QuestionaryActivity with a URL for form 2 and barcode 20240117,
 * and the view button loads the stored HTML into a WebView. The second test starts
 * QuestionaryActivity directly, checks the URL it loads, and checks that it finishes after the
 * page's JavaScript bridge reports completion.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import clinicserver.ClinicServer
import clinicserver.completeForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.TestSupport
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

/** Questionnaires: the page, the form in its WebView activity and a completed form's results. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuestionnairesPagesTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test gets its own server and a logged-in main user, whose
     * barcode 20240117 the completeForm call below uses.
     */
    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
    }

    /** Every WebView in the process's windows (the results are shown in a bottom sheet window). */
    private fun webViews(): List<WebView> {
        // Reads the hidden mViews list of WindowManagerGlobal by reflection. A WebView in a
        // separate window is not reachable from the activity's own view tree.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // Depth-first walk: a WebView is returned without looking inside it, a ViewGroup yields
        // the WebViews of all its children, and any other view yields none.
        fun find(v: View): List<WebView> = if (v is WebView) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it)) } else emptyList()
        return views.filterIsInstance<View>().flatMap(::find)
    }

    @Test
    fun thePageStartsTheFormAndShowsACompletedFormsResults() {
        server.completeForm("20240117", 2, "<p>Оценка: 5</p>")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ViewModelProvider(activity)[UserDataViewModel::class.java].init() // as the main activity does
        activity.setContent { QuestionnairesPage() }
        // Polls until the completed-forms heading shows; the test then expects the other section
        // to be present already, without a further wait.
        TestSupport.await { "Заполненные анкеты" in TestSupport.texts(activity) }
        assertTrue("Анкеты, которые можно заполнить" in TestSupport.texts(activity))

        TestSupport.click(activity, "Пройти опрос")
        // nextStartedActivity only returns the intent Robolectric recorded for the click; the
        // activity is not launched here.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QuestionaryActivity::class.java.name, started.component!!.className)
        // Only the suffix is checked, so the server's host and port do not matter. 2 is the form
        // number given to completeForm.
        assertTrue(started.getStringExtra(QuestionaryActivity.FORM_URL)!!.endsWith("questionary/2?barcode=20240117"))

        TestSupport.click(activity, "Просмотреть")
        // The results are loaded as data with loadDataWithBaseURL, not as a URL, so the shadow's
        // last data string is compared with the HTML passed to completeForm.
        TestSupport.await { webViews().any { shadowOf(it).lastLoadDataWithBaseURL?.data == "<p>Оценка: 5</p>" } }
    }

    @Test
    fun theFormActivityLoadsTheLinkAndClosesAfterTheFormIsSent() {
        val intent = Intent(context, QuestionaryActivity::class.java).putExtra(QuestionaryActivity.FORM_URL, "http://127.0.0.1/questionary/2")
        val activity = Robolectric.buildActivity(QuestionaryActivity::class.java, intent).setup().get()
        // single() fails if the process's windows hold no WebView or more than one.
        val webView = webViews().single()
        assertEquals("http://127.0.0.1/questionary/2", shadowOf(webView).lastLoadedUrl)

        (shadowOf(webView).getJavascriptInterface("Android") as JsInterface).onComplete()
        // The finish does not happen at once after onComplete: the test waits 2.7 s of real time
        // and then runs the main looper's pending work before checking.
        Thread.sleep(2700)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
