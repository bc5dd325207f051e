package ru.jalnezo.simedpatientcommon.profile

import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument

/** The main patient's data (TestSupport.loginMainUser stores her): phone, card, passport. */
object ProfileTestData {
    const val PHONE = "9281234567"
    const val BARCODE = "20240117"

    /** Her son Артём, with his own card 20240118 at the clinic. */
    fun addSon(): UserDataModel {
        val db = ApplicationDataManager.getInstance(RuntimeEnvironment.getApplication()).database
        return db.AddPatient(UserDataModel(0, PHONE, "Артём", "Иванов", "Дмитриевич", "2015-09-03", "м",
            true, false, FamilyRole.Son.type, null, false, null, null)).also { db.AddPatientInClinic(it.PatientId, 1, "20240118", false) }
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
