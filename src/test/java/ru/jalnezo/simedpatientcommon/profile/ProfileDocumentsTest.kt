package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import clinicserver.ClinicServer
import clinicserver.lastEmailCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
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
        val user = TestSupport.loginMainUser()
        val vm = UserEmailViewModel(context)
        assertTrue(vm.sendEmail(user, "maria@example.ru"))
        TestSupport.await { vm.isSendSuccess.value }
        val code = server.lastEmailCode(ProfileTestData.BARCODE)!!
        val confirmed = runBlocking {
            ApiClient.getService(context).confirmEmail(ConfirmEmailRequest(1, ProfileTestData.BARCODE, ProfileTestData.PHONE, "maria@example.ru", code))
        }
        assertTrue(confirmed.Success)
        vm.setEmailConfirmed(user)
        vm.getUserEmail(db.ReadPatient(user.PatientId))
        TestSupport.await { vm.email.value != null }
        assertEquals("maria@example.ru", vm.email.value)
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
