/*
 * Renders the profile page, the add-member form and the profile info page in ComponentActivity
 * instances on a 400 by 1200 dp screen, over the patients stored in the app database.
 * activityWithUser takes the activity's UserDataViewModel and runs init before any content is set;
 * the tests then read users and add members through that instance. The info-page tests also
 * register the model's receivers and set the current user. signWithCode waits for a new phone code
 * from the server before typing it. The last test runs the contract and EGISZ consent flows, each
 * settled by running queued actions.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile

/** The profile page and the add-member page as the app shows them, over the stored profile. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class ProfilePagesTest {
    private lateinit var server: ClinicServer

    private val db get() = ApplicationDataManager.getInstance(RuntimeEnvironment.getApplication()).database

    @Before
    fun setUp() {
        // There is no login here; each test logs in as it needs.
        server = TestSupport.freshServerAndApp()
    }

    private fun activityWithUser(): Pair<ComponentActivity, UserDataViewModel> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[UserDataViewModel::class.java]
        model.init()
        return activity to model
    }

    @Test
    fun profileShowsMainUserAndFamily() {
        val main = TestSupport.loginMainUser()
        // Added straight to the database with FamilyRole.Son, so the page lists him under that
        // role's text.
        db.AddPatient(UserDataModel(0, ProfileTestData.PHONE, "Пётр", "Иванов", "Андреевич", "2015-06-01", "м",
            true, false, FamilyRole.Son.type, null, false, null, null))
        val (activity, _) = activityWithUser()
        activity.setContent { ProfilePage({}, {}, {}, {}, {}) }

        TestSupport.await { TestSupport.texts(activity).contains("Иванов Пётр Андреевич") }
        val texts = TestSupport.texts(activity)
        assertEquals(1, texts.count { it == main.FIO() }) // the main user heads the page, not the family list
        assertTrue(texts.contains(FamilyRole.Son.text))
        TestSupport.click(activity, "Иванов Пётр Андреевич") // a member the clinic has not confirmed yet
        // Tapping such a member raises SelectUserViewModel's authorization dialog flag, read from
        // the same activity.
        assertTrue(ViewModelProvider(activity)[SelectUserViewModel::class.java].showAuthDialog.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text is measured, so a tap finds its link
    fun familyMemberIsAddedFromTheForm() {
        TestSupport.loginMainUser()
        val (activity, model) = activityWithUser()
        activity.setContent { AddProfile(onSubmit = { model.addFamilyMember(it) }) }

        // The name is typed in lower case and the date as bare digits. The checks below expect
        // "Петрова" capitalised and "03022016" stored as "2016-02-03".
        TestSupport.type(activity, "петрова", 0)
        TestSupport.type(activity, "анна", 1)
        TestSupport.type(activity, "ивановна", 2)
        TestSupport.type(activity, "03022016", 3)
        // "персональных данных" shows the agreement for the person on the form; its "Подтвердить" ticks the box
        TestSupport.tapText(activity, "персональных данных")
        val agreement = ViewModelProvider(activity)[PersonalAgreementModel::class.java]
        // Two "Подтвердить" texts mean the agreement sheet is open alongside the form's own
        // button.
        TestSupport.await { agreement.text.value != null && TestSupport.texts(activity).count { it == "Подтвердить" } == 2 }
        assertTrue(agreement.text.value!!.content.contains("Петрова Анна Ивановна"))
        // The last clickable node with a "Подтвердить" child, in tree order, is taken as the
        // sheet's button rather than the form's.
        TestSupport.nodes(activity).last { node -> node.config.getOrNull(SemanticsActions.OnClick) != null &&
            node.children.any { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "Подтвердить" } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        TestSupport.await { TestSupport.texts(activity).count { it == "Подтвердить" } == 1 } // the sheet is closed
        // the personal-data agreement box (the first box is "no patronymic")
        assertEquals(ToggleableState.On, TestSupport.nodes(activity).last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsProperties.ToggleableState])
        TestSupport.click(activity, "Подтвердить")

        // Two users: the main one and the new member.
        TestSupport.await { model.users.value.size == 2 }
        val added = model.users.value.first { it.Name == "Анна" }
        assertEquals("Петрова", added.Surname)
        assertEquals("Ивановна", added.Patronymic)
        assertEquals("2016-02-03", added.Birthdate)
        // The new member is stored with the main user's phone.
        assertEquals(ProfileTestData.PHONE, db.ReadPatient(added.PatientId).Phone)
    }

    /** The profile info page as MainScreen hosts it: with the signing dialogs and the view model's receivers. */
    private fun profileInfo(patientId: Int): ComponentActivity {
        val (activity, model) = activityWithUser()
        // Receivers are registered and the current user is set before the content is composed.
        model.registerReceivers()
        model.setCurrentUser(patientId)
        activity.setContent { ProfileInfoPage({}, {}, {}, {}, {}); SetIdentityDocumentDialogs(rememberNavController()) }
        return activity
    }

    /** "Подписать" in the document's sheet, then the code the server sent to the phone. */
    private fun signWithCode(activity: ComponentActivity) {
        TestSupport.await { "Подписать" in TestSupport.texts(activity) }
        // The previous code is noted so the wait below needs a fresh one; the contract and the
        // consent each send their own.
        val before = server.lastCode(ProfileTestData.PHONE)
        TestSupport.click(activity, "Подписать")
        // Both must hold: a new code on the server and the code prompt on the screen.
        TestSupport.await { server.lastCode(ProfileTestData.PHONE).let { it != null && it != before } && TestSupport.texts(activity).any { it.startsWith("Укажите код") } }
        TestSupport.type(activity, server.lastCode(ProfileTestData.PHONE)!!)
    }

    @Test
    fun aMemberWithoutGenderOpensOnTheInfoPage() {
        TestSupport.loginMainUser()
        // An empty gender string; the test only needs the page to open and show the patronymic.
        val son = db.AddPatient(UserDataModel(0, ProfileTestData.PHONE, "Пётр", "Иванов", "Андреевич", "2015-06-01", "",
            true, false, FamilyRole.Son.type, null, false, null, null))
        val activity = profileInfo(son.PatientId)
        TestSupport.await { "Андреевич" in TestSupport.texts(activity) }
    }

    @Test
    fun contractIsSignedAndEGISZConsentGiven() {
        val main = TestSupport.loginMainUser()
        // a clinic that signs contracts with its patients (the stand-in's own options leave that off)
        listOf("UseLongPersonContract", "UseSendToEGISInfo").forEach { SettingsDBHelper(RuntimeEnvironment.getApplication()).writeSetting(MobileSetting(it, "true"), 1, true) }
        // The document is queued and run to Success before the page is opened.
        IdentityDocumentViewModel(RuntimeEnvironment.getApplication()).apply { setCurrentUser(main.PatientId); setIdentityDocument(ProfileTestData.passport(), "") }
        TestSupport.await { db.activeActions.isNotEmpty() }
        ProfileTestData.runActionsUntil { db.getUserIdentityDocumentStatus(main.PatientId).first == ActionStatus.Success }

        val activity = profileInfo(main.PatientId)
        TestSupport.await { "Подписать договор" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Подписать договор")
        signWithCode(activity)
        // The signature stays pending until the queued actions run below.
        TestSupport.await { "Ожидается подтверждение от клиники" in TestSupport.texts(activity) }
        ProfileTestData.runActionsUntil { TestSupport.texts(activity).any { it.startsWith("Договор подписан до ") } }

        // later, on the page opened again: the consent to send the data to EGISZ
        val again = profileInfo(main.PatientId)
        // A new activity with its own view model, so the page state is read afresh.
        TestSupport.await { "Дать согласие" in TestSupport.texts(again) }
        TestSupport.click(again, "Дать согласие")
        TestSupport.click(again, "ПРОДОЛЖИТЬ")
        signWithCode(again)
        TestSupport.await { "Ожидается подтверждение из клиники ..." in TestSupport.texts(again) }
        // The consent counts as given once its confirmation text shows after the actions run.
        ProfileTestData.runActionsUntil { "Оформлено согласие на передачу сведений в ЕГИСЗ и Госуслуги" in TestSupport.texts(again) }
    }
}
