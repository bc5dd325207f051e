package ru.jalnezo.simedpatientcommon

import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * The app class for tests of the app's start. Robolectric creates the manifest's content providers
 * (androidx.startup's WorkManager initializer) only after Application.onCreate, where a device
 * creates them before it; so WorkManager is initialized here first.
 */
class TestApplication : SimedApplication() {
    override fun onCreate() {
        runCatching { WorkManager.initialize(this, Configuration.Builder().build()) } // once per JVM
        super.onCreate()
    }
}
