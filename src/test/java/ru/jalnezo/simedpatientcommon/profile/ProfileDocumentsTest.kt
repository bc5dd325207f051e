/*
 * Covers the profile's e-mail, identity document and DMS policies against a reset ClinicServer,
 * with each test logging in for itself. E-mail confirmation goes through UserEmailEdit: the test
 * sends the address, reads the code the server stored under the card's key with lastEmailCode,
 * types it, and expects a confirmation toast. Identity documents and DMS policies are queued as
 * actions in the database, and ProfileTestData.runActionsUntil runs them until the stored status
 * reaches the expected value. The DMS test drives the whole ProfileScreen. Its two private helpers
 * find clickable nodes by nearby text, including inside a popup window outside the activity.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import clinicserver.ClinicServer
import clinicserver.lastEmailCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel

/** E-mail, identity document and DMS policies of the profile, against the stand-in clinic server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileDocumentsTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()
    private val db get() = ApplicationDataManager.getInstance(context).database

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
    }

    @Test
    fun emailIsConfirmedByTheCodeSentToIt() {
        val main = TestSupport.loginMainUser()
        // a son's e-mail (his own card), as the profile info page shows it
        val son = ProfileTestData.addSon()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // the main user's address, then the son's in the same activity: each asks for its own code
        for ((user, barcode, address) in listOf(Triple(main, ProfileTestData.BARCODE, "maria@example.ru"),
                Triple(db.ReadPatient(son.PatientId), "20240118", "artem@example.ru"))) {
            // Each round pairs a card with the key under which the server stores its e-mail code.
            // Toasts are cleared so the null check below sees only this round.
            ShadowToast.reset()
            // key(user.PatientId) makes Compose drop the remembered state of the previous card's
            // UserEmailEdit when the content is set again in the same activity.
            activity.setContent { key(user.PatientId) { UserEmailEdit(user) } }
            // Kept as a lambda so the node list is read afresh after each click changes the
            // screen.
            val buttons = { TestSupport.nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null } }
            TestSupport.await { "Не указан" in TestSupport.texts(activity) }
            buttons().last().config[SemanticsActions.OnClick].action!!.invoke() // edit
            TestSupport.type(activity, address)
            // dropLast(1).last() picks the second-to-last clickable node.
            buttons().dropLast(1).last().config[SemanticsActions.OnClick].action!!.invoke() // send, beside cancel
            while (server.lastEmailCode(barcode) == null) Thread.sleep(10) // the answer may come before the next frame
            Thread.sleep(300)
            TestSupport.await { server.lastEmailCode(barcode) != null && "Введите код, отправленный на указанную электронную почту" in TestSupport.texts(activity) }
            // Sending gives no toast; the only toast expected in this round is the confirmation.
            assertNull(ShadowToast.getTextOfLatestToast())
            // Typing the code alone confirms it; no button is pressed.
            TestSupport.type(activity, server.lastEmailCode(barcode)!!)
            TestSupport.await { ShadowToast.getTextOfLatestToast() == "Адрес электронной почты подтвержден" }
            assertTrue(address in TestSupport.texts(activity))
        }
    }

    @Test
    fun aWrongEmailCodeIsRefused() {
        val user = TestSupport.loginMainUser()
        val vm = UserEmailViewModel(context)
        vm.sendEmail(user, "maria@example.ru")
        TestSupport.await { vm.isSendSuccess.value }
        // Picks a four-digit string that differs from the real code, so the check can never pass
        // by chance.
        val wrong = if (server.lastEmailCode(ProfileTestData.BARCODE) == "0000") "1111" else "0000"
        assertFalse(runBlocking {
            ApiClient.getService(context).confirmEmail(ConfirmEmailRequest(1, ProfileTestData.BARCODE, ProfileTestData.PHONE, "maria@example.ru", wrong))
        }.Success)
        // sendEmail answers false at once for a malformed address.
        assertFalse(vm.sendEmail(user, "not an address"))
    }

    @Test
    fun identityDocumentIsSentAndItsActionResultStored() {
        val user = TestSupport.loginMainUser()
        val vm = IdentityDocumentViewModel(context)
        vm.setCurrentUser(user.PatientId)
        vm.setIdentityDocument(ProfileTestData.passport(), "")
        // setIdentityDocument only queues an action; runActionsUntil below is what sends it.
        TestSupport.await { db.activeActions.isNotEmpty() }
        ProfileTestData.runActionsUntil { db.getUserIdentityDocumentStatus(user.PatientId).first == ActionStatus.Success }
        assertEquals("123456", db.getUserIdentityDocument(user.PatientId).first!!.number)
    }

    @Test
    fun aWrongDocumentNumberComesBackAsAnError() {
        val user = TestSupport.loginMainUser()
        val vm = IdentityDocumentViewModel(context)
        vm.setCurrentUser(user.PatientId)
        // The copy changes only the number, so the error comes from its two digits.
        vm.setIdentityDocument(ProfileTestData.passport().copy(number = "12"), "")
        TestSupport.await { db.activeActions.isNotEmpty() }
        ProfileTestData.runActionsUntil { db.getUserIdentityDocumentStatus(user.PatientId).first == ActionStatus.Error }
        // The server's error text is kept as the second part of the stored status.
        assertEquals("Неверный номер документа", db.getUserIdentityDocumentStatus(user.PatientId).second)
    }

    @Test
    fun dmsPolicyIsAddedListedCheckedAndDeleted() {
        val user = TestSupport.loginMainUser()
        // Settings and insurance companies are loaded first, so the company menu has entries to
        // pick from.
        TestSupport.loadSettings(context)
        InsuranceOrganizationsRepository.getInstance(context).fetch()
        TestSupport.await { db.insuranceOrganizations.isNotEmpty() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ViewModelProvider(activity)[UserDataViewModel::class.java].init() // as the main activity does
        // Taken from the same activity, so it is the instance ProfileScreen uses.
        val vm = ViewModelProvider(activity)[DMSViewModel::class.java]
        activity.setContent { NavHost(rememberNavController(), ProfileRoute) { ProfileScreen({}, {}) } }
        TestSupport.await { user.FIO() in TestSupport.texts(activity) }
        // Tapping the user's name opens the page that holds the policy list.
        TestSupport.click(activity, user.FIO())

        // "+" beside "Полисы ДМС": the heading's clickable neighbour once the policies have loaded
        TestSupport.await { "Полисы ДМС" in TestSupport.texts(activity) && !vm.isLoadingPolicies.value }
        clickNext(TestSupport.nodes(activity), "Полисы ДМС")
        TestSupport.await { "Отправить" in TestSupport.texts(activity) }
        TestSupport.type(activity, "DMS-77", 1) // the first field is the company's, read-only
        TestSupport.type(activity, "01012020", 2)
        TestSupport.type(activity, "31122030", 3)
        // The menu's popup asks for a frame in each frame: frames run only as await moves the clock on, else idling never ends.
        ShadowChoreographer.setPaused(true)
        clickNext(TestSupport.nodes(activity), "Страховая компания")
        clickInPopup("АО «СОГАЗ»")
        TestSupport.await { "АО «СОГАЗ»" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Отправить")
        // One policy appears locally right after sending, before any action runs.
        TestSupport.await { vm.dmsPolicies.value.size == 1 }
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.await { "Номер: DMS-77" in TestSupport.texts(activity) }
        // Kept so the policy can be deleted by its actionGuid after it is reloaded from the
        // server.
        val sent = vm.dmsPolicies.value.single()
        ProfileTestData.runActionsUntil { db.getDMSPolicies(user.PatientId).single().status == ActionStatus.Success }
        vm.getUserDMSPolicies(user)
        // After the action succeeds and the list is reloaded, the policy has a server id.
        TestSupport.await { !vm.isLoadingPolicies.value && vm.dmsPolicies.value.single().id != null }
        assertEquals("DMS-77", vm.dmsPolicies.value.single().number)
        assertTrue(runBlocking { vm.hasActiveDMSPolicy(user.PatientId) })
        assertTrue(vm.deleteDMS(user.PatientId, sent.actionGuid))
        TestSupport.await { vm.dmsPolicies.value.isEmpty() }
    }

    /** Clicks the first clickable node after the one that shows [text] (a button or field with no text of its own). */
    private fun clickNext(nodes: List<SemanticsNode>, text: String) {
        // indexOfFirst gives -1 for missing text, and drop(-1) throws IllegalArgumentException.
        // The search starts at the labelled node itself, so a clickable label is the one clicked.
        nodes.drop(nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text })
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Clicks [text] in the open drop-down menu, a popup window of its own. */
    private fun clickInPopup(text: String) {
        // Reads WindowManagerGlobal's mViews through reflection to get the root view of every
        // window in the process, including popups, which the activity's own view tree lacks.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Walks each window's views for Compose roots and their unmerged semantics trees, then
        // takes the first clickable node whose subtree shows the text. It is re-run inside await
        // because the popup opens later.
        fun item() = views.filterIsInstance<View>().flatMap(::roots).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text } }
        TestSupport.await { item() != null }
        item()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
