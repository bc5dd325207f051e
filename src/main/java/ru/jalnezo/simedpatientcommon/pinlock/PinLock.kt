/*
 * Lays a PIN lock overlay over the app content and walks the user through creating, confirming and
 * entering a PIN. Remembered Compose state drives it: mode picks the screen step, lockScreen
 * controls whether the overlay is visible, and savedPin holds the first entry until it is
 * confirmed. PinLockManager storage reports whether a PIN exists and whether a lock is due, checks
 * the PIN, and records last-active time. Two broadcast receivers, registered on start and removed
 * on stop, let the app force a lock or a PIN reset. FingerprintManager offers a biometric way to
 * clear the lock.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * enabled only gates visibility. While it is false, the lock state is still tracked but the
 * overlay never shows.
 */
@Composable
fun PinLock(
    enabled: Boolean = true,
    pinLength: Int = 4,
    onPinSet: (() -> Unit)? = null,
    content: @Composable () -> Unit
)
{
    val coroutineScope = rememberCoroutineScope()
    // The cast fails unless the composition is hosted by a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    val storage = remember { PinLockManager.getInstance(activity) }
    val biometricManager = remember { FingerprintManager(activity) }
    var savedPin by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(
        if (storage.isPinExists()) PinLockMode.UnlockPin else PinLockMode.CreatePin) }
    // With no stored PIN, the overlay starts shown so a PIN must be created, whatever
    // shouldLockScreen says.
    var lockScreen by remember { mutableStateOf(
        if (storage.shouldLockScreen() || mode == PinLockMode.CreatePin) true else false) }
    // The receiver is remembered once, so it reads enabled through this updated state rather than
    // the value captured at first composition.
    val currentEnabled by rememberUpdatedState(enabled)
    val lockReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only acts once a PIN exists. During creation or confirmation the overlay is
                // already up.
                if (mode == PinLockMode.UnlockPin && currentEnabled) {
                    lockScreen = true
                }
            }
        }
    }
    val pinResetReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Switches only the step. lockScreen is untouched, so the creation screen appears
                // only when the overlay is next shown.
                mode = PinLockMode.CreatePin
            }
        }
    }
    var showBiometricError by remember { mutableStateOf<String?>(null) }

    // Re-reads the lock decision on each resume, but never during PIN creation, so an unfinished
    // setup stays locked.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (mode == PinLockMode.UnlockPin) {
            lockScreen = storage.shouldLockScreen()
        }
    }
    // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within the app.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        ContextCompat.registerReceiver(
            activity, lockReceiver,
            IntentFilter("ru.jalnezo.LOCK_SCREEN"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            activity, pinResetReceiver,
            IntentFilter("ru.jalnezo.PIN_RESET"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        activity.unregisterReceiver(lockReceiver)
        activity.unregisterReceiver(pinResetReceiver)
    }
    // Remember the last activity time whenever the screen gets unlocked
    LaunchedEffect(lockScreen) {
        // Runs on first composition too, so starting unlocked also stamps the time.
        if (lockScreen == false) {
            storage.updateLastActive()
        }
    }

    Box(Modifier) {
        content()

        // The overlay slides up from the bottom in 500 ms. On exit it waits 250 ms, then slides
        // down over 500 ms.
        AnimatedVisibility(
            visible = (enabled) && (lockScreen),
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 500),
                initialOffsetY = { fullHeight -> fullHeight }
            ),
            exit = slideOutVertically(
                animationSpec = tween(delayMillis = 250, durationMillis = 500),
                targetOffsetY = { fullHeight -> fullHeight }
            )
        ) {
            PinLockScreen(
                mode = mode,
                pinLength = pinLength,
                onConfirmPin = { pin ->
                    when (mode) {
                        PinLockMode.CreatePin -> {
                            // The first entry is kept and true is returned to move to
                            // confirmation.
                            savedPin = pin
                            mode = PinLockMode.ConfirmPin
                            true
                        }
                        PinLockMode.ConfirmPin -> {
                            val isConfirmed = (savedPin == pin)
                            if (!isConfirmed) {
                                // On a mismatch, creation restarts and false is returned.
                                mode = PinLockMode.CreatePin
                            } else {
                                val isSaved = storage.setPin(pin)
                                // The lock drops only if the write succeeded. Otherwise the
                                // overlay stays on the confirmation step.
                                lockScreen = !isSaved
                                if (isSaved) {
                                    coroutineScope.launch {
                                        // The mode changes at 500 ms, while the overlay is still
                                        // sliding out (its exit ends at 750 ms).
                                        delay(500)
                                        mode = PinLockMode.UnlockPin
                                    }
                                    // Runs right away, not after the delay.
                                    onPinSet?.invoke()
                                }
                            }
                            isConfirmed
                        }
                        PinLockMode.UnlockPin -> {
                            val isMatch = storage.verifyPin(pin)
                            // A wrong PIN keeps the overlay up, and false is returned.
                            lockScreen = !isMatch
                            isMatch
                        }
                        else -> true
                    }
                },
                isBiometricEnabled = biometricManager.isAvailable,
                onBiometricClicked = {
                    biometricManager.authenticate { success, message  ->
                        lockScreen = !success
                        showBiometricError = message
                    }
                }
            )
        }
    }
}
