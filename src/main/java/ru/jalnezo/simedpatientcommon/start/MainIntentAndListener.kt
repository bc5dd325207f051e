/*
 * Base activity that ties app-wide services to the activity lifecycle. On creation it requests
 * notification permission, sets the content, may override the opening transition, gets the pin
 * lock manager and initializes the user data view model. The actions service runs between onStart
 * and onStop. The pin lock manager hears of each user interaction and records the last active time
 * on pause and stop. Subclasses replace the empty Box by overriding initUI.
 */
package ru.jalnezo.simedpatientcommon.start

import android.Manifest
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

open class MainIntentAndListener : FragmentActivity() {

    private lateinit var lockManager: PinLockManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestPermission()

        initUI()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later the fade applies only when extras exist and isWelcomeShown is
            // false or absent, because getBoolean returns false for a missing key.
            if(intent.extras != null && !intent.extras!!.getBoolean("isWelcomeShown")) {
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_OPEN,
                    android.R.anim.fade_in,
                    R.anim.splash_fade_out,
                    Color.WHITE
                )
            }
        }

        // Assigned in onCreate, before the pause, stop and interaction callbacks that read it.
        lockManager = PinLockManager.getInstance(this)

        ViewModelProvider(this)[UserDataViewModel::class.java].init()
    }

    protected open fun initUI() {
        setContent {
            Box(modifier = Modifier.fillMaxSize()) {
            }
        }
    }

    override fun onStart() {
        super.onStart()

        ActionsService.getInstance().start()
    }

    override fun onStop() {
        super.onStop()

        lockManager.saveLastActive()
        ActionsService.getInstance().stop()
    }

    override fun onPause() {
        lockManager.saveLastActive()

        super.onPause()
    }

    override fun onUserInteraction() {
        lockManager.onUserInteraction()

        super.onUserInteraction()
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            0
        )
    }
}
