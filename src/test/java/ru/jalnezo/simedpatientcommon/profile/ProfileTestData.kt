package ru.jalnezo.simedpatientcommon.profile

import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/** The state login leaves behind: the clinic's patient Иванова (card 20240117) as the app's main user. */
object ProfileTestData {
    const val PHONE = "9281234567"
    const val BARCODE = "20240117"

    fun loginMainUser(): UserDataModel {
        val context = RuntimeEnvironment.getApplication()
        val db = ApplicationDataManager.getInstance(context).database
        ActionsService.init(context)
        val user = db.AddPatient(UserDataModel(0, PHONE, "Мария", "Иванова", "Сергеевна", "1985-04-12", "ж",
            true, true, 0, null, false, null, null))
        db.AddPatientInClinic(user.PatientId, 1, BARCODE, false)
        db.setMainUser(user.PatientId)
        db.SelectUser(user.PatientId)
        return db.ReadPatient(user.PatientId)
    }

    fun passport() = IdentityDocument(21, "", "6010", "123456", "05.03.2015", "ОУФМС", "610-001")

    /** Passes of the actions loop (as MainIntentAndListener runs it) until [condition] holds. */
    fun runActionsUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("action result not stored")
            ActionsService.getInstance().runOnce()
            Thread.sleep(200)
            ShadowLooper.idleMainLooper()
        }
    }
}
