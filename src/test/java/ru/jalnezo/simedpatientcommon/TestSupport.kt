package ru.jalnezo.simedpatientcommon

import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Test support: the app keeps process-wide singletons, which Robolectric keeps between tests. */
object TestSupport {
    private val singletons = listOf(
        "ru.jalnezo.simedpatientcommon.core.ApplicationDataManager" to "instance",
        "ru.jalnezo.simedpatientcommon.core.api.ApiClient" to "client",
        "ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository" to "instance",
        "ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository" to "instance",
        "ru.jalnezo.simedpatientcommon.core.actions.ActionsService" to "instance",
        "ru.jalnezo.simedpatientcommon.pinlock.PinLockManager" to "instance",
    )

    /** Forgets the singletons of an earlier test and gives WorkManager to a plain test application. */
    fun freshApp() {
        for ((className, field) in singletons) {
            val f = Class.forName(className).getDeclaredField(field)
            f.isAccessible = true
            f.set(null, null)
        }
        val context = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun await(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
