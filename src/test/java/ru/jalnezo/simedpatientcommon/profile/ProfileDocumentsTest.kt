package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import clinicserver.ClinicServer
import clinicserver.lastEmailCode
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel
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
        TestSupport.loginMainUser()
        // a son's e-mail (his own card), as the profile info page shows it
        val son = db.AddPatient(UserDataModel(0, ProfileTestData.PHONE, "Артём", "Иванов", "Дмитриевич", "2015-09-03", "м",
            true, false, FamilyRole.Son.type, null, false, null, null))
        db.AddPatientInClinic(son.PatientId, 1, "20240118", false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { UserEmailEdit(db.ReadPatient(son.PatientId)) }
        val buttons = { TestSupport.nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null } }
        TestSupport.await { "Не указан" in TestSupport.texts(activity) }
        buttons().last().config[SemanticsActions.OnClick].action!!.invoke() // edit
        TestSupport.type(activity, "artem@example.ru")
        buttons().dropLast(1).last().config[SemanticsActions.OnClick].action!!.invoke() // send, beside cancel
        TestSupport.await { server.lastEmailCode("20240118") != null && "Введите код, отправленный на указанную электронную почту" in TestSupport.texts(activity) }
        TestSupport.type(activity, server.lastEmailCode("20240118")!!)
        TestSupport.await { ShadowToast.getTextOfLatestToast() == "Адрес электронной почты подтвержден" }
        assertTrue("artem@example.ru" in TestSupport.texts(activity))
    }

    @Test
    fun aWrongEmailCodeIsRefused() {
        val user = TestSupport.loginMainUser()
        val vm = UserEmailViewModel(context)
        vm.sendEmail(user, "maria@example.ru")
        TestSupport.await { vm.isSendSuccess.value }
        val wrong = if (server.lastEmailCode(ProfileTestData.BARCODE) == "0000") "1111" else "0000"
        assertFalse(runBlocking {
            ApiClient.getService(context).confirmEmail(ConfirmEmailRequest(1, ProfileTestData.BARCODE, ProfileTestData.PHONE, "maria@example.ru", wrong))
        }.Success)
        assertFalse(vm.sendEmail(user, "not an address"))
    }

    @Test
    fun identityDocumentIsSentAndItsActionResultStored() {
        val user = TestSupport.loginMainUser()
        val vm = IdentityDocumentViewModel(context)
        vm.setCurrentUser(user.PatientId)
        vm.setIdentityDocument(ProfileTestData.passport(), "")
        TestSupport.await { db.activeActions.isNotEmpty() }
        ProfileTestData.runActionsUntil { db.getUserIdentityDocumentStatus(user.PatientId).first == ActionStatus.Success }
        assertEquals("123456", db.getUserIdentityDocument(user.PatientId).first!!.number)
    }

    @Test
    fun aWrongDocumentNumberComesBackAsAnError() {
        val user = TestSupport.loginMainUser()
        val vm = IdentityDocumentViewModel(context)
        vm.setCurrentUser(user.PatientId)
        vm.setIdentityDocument(ProfileTestData.passport().copy(number = "12"), "")
        TestSupport.await { db.activeActions.isNotEmpty() }
        ProfileTestData.runActionsUntil { db.getUserIdentityDocumentStatus(user.PatientId).first == ActionStatus.Error }
        assertEquals("Неверный номер документа", db.getUserIdentityDocumentStatus(user.PatientId).second)
    }

    @Test
    fun dmsPolicyIsAddedListedCheckedAndDeleted() {
        val user = TestSupport.loginMainUser()
        val vm = DMSViewModel(context)
        vm.sendDMS(user, InsuranceOrganization(1, "АО «СОГАЗ»"), "DMS-77", "01.01.2020", null, null)
        TestSupport.await { vm.dmsPolicies.value.size == 1 }
        val sent = vm.dmsPolicies.value.single()
        ProfileTestData.runActionsUntil { db.getDMSPolicies(user.PatientId).single().status == ActionStatus.Success }
        vm.getUserDMSPolicies(user)
        TestSupport.await { !vm.isLoadingPolicies.value && vm.dmsPolicies.value.single().id != null }
        assertEquals("DMS-77", vm.dmsPolicies.value.single().number)
        assertTrue(runBlocking { vm.hasActiveDMSPolicy(user.PatientId) })
        assertTrue(vm.deleteDMS(user.PatientId, sent.actionGuid))
        TestSupport.await { vm.dmsPolicies.value.isEmpty() }
    }
}
