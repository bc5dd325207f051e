/*
 * Checks that DataPathDefault reads its settings from resources under a plain Application: the
 * work mode, the clinic and branch ids (compared with the string resources parsed as Int), the
 * server URL and the main screen flag.
 */
package ru.jalnezo.simedpatientcommon

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataPathDefaultTest {

    @Test
    fun readsWorkModeClinicBranchAndServerFromResources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(DataPathDefault.WORK, DataPathDefault.getWorkMode(context))
        assertEquals(context.getString(R.string.clinic_identificator).toInt(), DataPathDefault.clinicIdLoadFromXml(context))
        assertEquals(context.getString(R.string.branch_identificator).toInt(), DataPathDefault.branchIdLoadFromXml(context))
        // Only the loopback prefix is checked, so any port passes.
        assertTrue(DataPathDefault.getServerUrl(context).startsWith("http://127.0.0.1:"))
        assertTrue(DataPathDefault.useMainScreen(context))
    }
}
