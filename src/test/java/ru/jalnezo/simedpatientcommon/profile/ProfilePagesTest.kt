package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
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
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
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
        db.AddPatient(UserDataModel(0, ProfileTestData.PHONE, "Пётр", "Иванов", "Андреевич", "2015-06-01", "м",
            true, false, FamilyRole.Son.type, null, false, null, null))
        val (activity, _) = activityWithUser()
        activity.setContent { ProfilePage({}, {}, {}, {}, {}) }

        TestSupport.await { TestSupport.texts(activity).contains("Иванов Пётр Андреевич") }
        val texts = TestSupport.texts(activity)
        assertTrue(texts.contains(main.FIO()))
        assertTrue(texts.contains(FamilyRole.Son.text))
    }

    @Test
    fun familyMemberIsAddedFromTheForm() {
        TestSupport.loginMainUser()
        val (activity, model) = activityWithUser()
        activity.setContent { AddProfile(onSubmit = { model.addFamilyMember(it) }) }

        TestSupport.type(activity, "петрова", 0)
        TestSupport.type(activity, "анна", 1)
        TestSupport.type(activity, "ивановна", 2)
        TestSupport.type(activity, "03022016", 3)
        // the personal-data agreement box (the first box is "no patronymic")
        TestSupport.nodes(activity).last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
        TestSupport.click(activity, "Подтвердить")

        TestSupport.await { model.users.value.size == 2 }
        val added = model.users.value.first { it.Name == "Анна" }
        assertEquals("Петрова", added.Surname)
        assertEquals("Ивановна", added.Patronymic)
        assertEquals("2016-02-03", added.Birthdate)
        assertEquals(ProfileTestData.PHONE, db.ReadPatient(added.PatientId).Phone)
    }
}
