package ru.jalnezo.simedpatientcommon

import androidx.work.Configuration
import androidx.work.WorkManager
import ru.jalnezo.donmed.DonmedApplication

/**
 * The app class for tests of the app's start: the app's own, whose main activity is ru.jalnezo.donmed.MainActivity. Robolectric creates the manifest's content providers
 * (androidx.startup's WorkManager initializer) only after Application.onCreate, where a device
 * creates them before it; so WorkManager is initialized here first.
 */
class TestApplication : DonmedApplication() {
    override fun onCreate() {
        runCatching { WorkManager.initialize(this, Configuration.Builder().build()) } // once per JVM
        super.onCreate()
    }
}
