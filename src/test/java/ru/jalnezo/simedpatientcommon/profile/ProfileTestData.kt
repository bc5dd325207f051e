package ru.jalnezo.simedpatientcommon.profile

import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument

/** The main patient's data (TestSupport.loginMainUser stores her): phone, card, passport. */
object ProfileTestData {
    const val PHONE = "9281234567"
    const val BARCODE = "20240117"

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
