package ru.jalnezo.simedpatientcommon.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel

/**
 * Double back press to leave the app: the first press only asks (checkExit gives false), a second
 * one within EXIT_INTERVAL_MS, while the toast still shows, gives true.
 */
class ExitAppViewModel : ViewModel() {
    private var lastBackPress = 0L

    fun checkExit(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val exit = lastBackPress != 0L && now - lastBackPress < EXIT_INTERVAL_MS
        lastBackPress = now
        return exit
    }

    private companion object {
        // Toast.LENGTH_LONG
        const val EXIT_INTERVAL_MS = 3500L
    }
}
