package ru.jalnezo.simedpatientcommon

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordScreen

/** Test support: the app keeps process-wide singletons, which Robolectric keeps between tests. */
object TestSupport {
    private val singletons = listOf(
        "ru.jalnezo.simedpatientcommon.core.ApplicationDataManager" to "instance",
        "ru.jalnezo.simedpatientcommon.core.api.ApiClient" to "client",
        "ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository" to "instance",
        "ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository" to "instance",
        "ru.jalnezo.simedpatientcommon.core.actions.ActionsService" to "instance",
        "ru.jalnezo.simedpatientcommon.pinlock.PinLockManager" to "instance",
    )

    /** Forgets the singletons of an earlier test and gives WorkManager to a plain test application. */
    fun freshApp() {
        for ((className, field) in singletons) {
            val f = Class.forName(className).getDeclaredField(field)
            f.isAccessible = true
            f.set(null, null)
        }
        val context = RuntimeEnvironment.getApplication()
        // A validated network, as a device reports it: WorkManager's CONNECTED constraint (document downloads) asks for it.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        // Animations off, so endless progress indicators and transitions do not keep the looper busy forever.
        android.provider.Settings.Global.putFloat(context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** The state login leaves behind: the clinic's patient Мария Иванова (card 20240117, phone 9281234567) as the app's main and selected user. */
    fun loginMainUser(): ru.jalnezo.simedpatientcommon.core.entities.UserDataModel {
        val context = RuntimeEnvironment.getApplication()
        val db = ru.jalnezo.simedpatientcommon.core.ApplicationDataManager.getInstance(context).database
        ru.jalnezo.simedpatientcommon.core.actions.ActionsService.init(context)
        val user = db.AddPatient(ru.jalnezo.simedpatientcommon.core.entities.UserDataModel(0, "9281234567", "Мария", "Иванова",
            "Сергеевна", "1985-04-12", "ж", true, true, 0, null, false, null, null))
        db.AddPatientInClinic(user.PatientId, 1, "20240117", false)
        db.setMainUser(user.PatientId)
        db.SelectUser(user.PatientId)
        return db.ReadPatient(user.PatientId)
    }

    /** The stand-in server, started or reset, and a fresh app: where each test against the server begins. */
    fun freshServerAndApp(): clinicserver.ClinicServer = clinicserver.ClinicServer.start().also { it.reset(); freshApp() }

    /** Downloads the clinic's settings and waits for the last one stored, the record dialog's structure. */
    fun loadSettings(context: android.content.Context) {
        ru.jalnezo.simedpatientcommon.core.SettingsManager.loadSettingsAndSaveInDb(context)
        await { runCatching { ru.jalnezo.simedpatientcommon.core.SettingsManager.getConfirmationRecordDialogStructure(context, 1) }.getOrNull() != null }
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun await(timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS) // one frame of a paused Choreographer
            Thread.sleep(20)
        }
    }

    /** The semantics nodes of every Compose root in the activity's window and the open dialog. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        ShadowLooper.idleMainLooper()
        val out = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            out.add(node)
            node.children.forEach(::collect)
        }
        fun visit(view: View) {
            if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        visit(activity.window.decorView)
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::visit)
        return out
    }

    /**
     * Runs the measure and layout that Compose leaves for the next draw of the activity's window, which
     * Robolectric never makes: a Scaffold (or lazy list) composed after the first layout stays empty without it.
     */
    fun layout(activity: Activity) {
        fun visit(view: View) {
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        visit(activity.window.decorView)
    }

    /** The texts on the screen, in the order of the semantics tree. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Clicks the clickable node that shows just [text], else the first that shows it among more (or holds a child that does). */
    fun click(activity: Activity, text: String) {
        val clickable = nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = clickable.firstOrNull { node -> nodeText(node) == text || node.children.any { nodeText(it) == text } }
            ?: clickable.first { node -> nodeText(node).contains(text) || node.children.any { nodeText(it).contains(text) } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** Taps [part] of the text on the screen that holds it, as a finger does (a ClickableText's link has no click action). */
    fun tapText(activity: Activity, part: String) {
        layout(activity)
        val node = nodes(activity).first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { part in it.text } }
        val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        val text = layouts[0]
        val start = text.layoutInput.text.text.indexOf(part)
        // the first point whose character, as the text's own click handler reads it, is in the part
        val point = (0 until text.lineCount).asSequence().flatMap { line -> (0 until text.size.width).asSequence()
            .map { Offset(it + 0.5f, (text.getLineTop(line) + text.getLineBottom(line)) / 2) } }
            .first { text.getOffsetForPosition(it) in start until start + part.length }
        val at = node.positionInWindow + point
        val time = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, at.x, at.y, 0))
        ShadowLooper.idleMainLooper()
    }

    /** Shows the booking chain as the app opens it after startRecord, its server's answers coming before each frame. */
    fun openRecordChain(activity: androidx.activity.ComponentActivity) {
        activity.setContent {
            NavHost(rememberNavController(), ReceptionRecordRoute(1, 0)) { ReceptionRecordScreen({}, {}) }
        }
        framesAfterAnswers(activity)
    }

    /** Runs the activity's next frames, each at its vsync, in small steps: the server answers each request before the next frame. */
    fun framesAfterAnswers(activity: Activity) {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true) // frames come as the clock moves on, 16 ms apart
        repeat(150) {
            ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.MILLISECONDS)
            layout(activity)
            Thread.sleep(15)
        }
    }

    /** Types [value] into the n-th text field on the screen. */
    fun type(activity: Activity, value: String, index: Int = 0) {
        val node = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        node.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        ShadowLooper.idleMainLooper()
    }

    private fun nodeText(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")
}
