/*
 * Opens ClientCardPage in a bare activity after resetting the server and loading the clinic data.
 * openPage calls UserDataViewModel.init before setContent, as MainActivity does, so the page has
 * the active user's card to show. The first test logs in a patient the server knows and checks the
 * discount, points and nearest expiring points, then clears the view model and expects the card
 * info to disappear. The second test stores a patient with a card number the server does not know,
 * and expects the load error text.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.clinics.ClinicsTestData
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The client card page: the active user's card info from the clinic (discount, points, points to expire). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientCardPageTest {
    private lateinit var server: ClinicServer

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        ClinicsTestData.loadClinic()
    }

    private fun openPage(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // As the main activity does on its creation.
        ViewModelProvider(activity)[UserDataViewModel::class.java].init()
        activity.setContent { ClientCardPage(cardView = {}) }
        return activity
    }

    @Test
    fun theCardShowsDiscountPointsAndTheNearestPointsToExpire() {
        // Must come before openPage, so init finds a main user when the view model starts.
        TestSupport.loginMainUser()
        val activity = openPage()
        TestSupport.await { TestSupport.texts(activity).contains("Накоплено бонусов:") }
        val texts = TestSupport.texts(activity)
        for (text in listOf("Скидка:", "5.0%", "350")) assertTrue("$text in $texts", text in texts)
        // The server's nearest expiring points for this card fall three days from today, totalling
        // 50.
        val day = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        assertTrue(texts.toString(), texts.any { it.startsWith("50 бонусов сгорят $day.") })
        // with no active user (as after logging out) the card's info goes
        ViewModelProvider(activity)[UserDataViewModel::class.java].clear()
        TestSupport.await { "Скидка:" !in TestSupport.texts(activity) }
    }

    @Test
    fun aCardTheClinicDoesNotKnowShowsTheLoadError() {
        val db = ApplicationDataManager.getInstance(RuntimeEnvironment.getApplication()).database
        // Created directly in the database rather than through loginMainUser, so this patient's
        // card is one the server lacks.
        val user = db.AddPatient(UserDataModel("Иван", "Сидоров").apply {
            Patronymic = "Петрович"; Birthdate = "1980-01-01"; Gender = "м"; Phone = "9000000000"; Role = 1
        })
        // Links the patient to clinic 1 with card 99999999, which ClinicServer does not hold.
        db.AddPatientInClinic(user.PatientId, 1, "99999999", false)
        db.setMainUser(user.PatientId)
        val activity = openPage()
        TestSupport.await { TestSupport.texts(activity).contains("Не удалось загрузить данные") }
    }
}
