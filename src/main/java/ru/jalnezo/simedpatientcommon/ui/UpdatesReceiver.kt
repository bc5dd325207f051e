/*
 * Keeps a broadcast receiver for one intent action registered only while the host lifecycle is
 * resumed. It registers the receiver as not exported on each ON_RESUME and unregisters it on
 * ON_PAUSE. Disposal also unregisters it, but only while the registered flag is set, so the pause
 * path and the dispose path never both unregister. Broadcasts call the latest onReceive, and
 * onResume fires on every resume except the first.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

@Composable
fun UpdatesReceiver(
    intent: String,
    onReceive: () -> Unit,
    onResume: () -> Unit
) {
    val context = LocalContext.current
    val isFirstResume = remember { mutableStateOf(true) }
    val registered = remember { mutableStateOf(false) }
    // The receiver object is created once, so it reads onReceive through this state to reach the
    // newest lambda after recomposition.
    val currentOnReceive = rememberUpdatedState(onReceive)
    val notificationReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                currentOnReceive.value()
            }
        }
    }

    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        context.unregisterReceiver(notificationReceiver)
        registered.value = false
    }

    DisposableEffect(Unit) {
        onDispose {
            if (registered.value) {
                context.unregisterReceiver(notificationReceiver)
                registered.value = false
            }
        }
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        ContextCompat.registerReceiver(
            context, notificationReceiver,
            IntentFilter(intent),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        registered.value = true
        // The first resume is the initial display, so only later resumes notify the caller.
        if (isFirstResume.value)
            isFirstResume.value = false
        else
            onResume()
    }
}
