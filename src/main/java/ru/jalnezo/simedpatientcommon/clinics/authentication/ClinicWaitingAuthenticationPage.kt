/*
 * Shows a waiting screen while a clinic authentication is pending, and calls onDone once the
 * activity-scoped view model reports success. On entry it registers a non-exported receiver for a
 * patient-specific action, then starts and refreshes the model. On leaving it unregisters the
 * receiver and resets the model. Each broadcast triggers another update. The two restart actions
 * stop the checker service and delete stored data before handing control back.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper

@Composable
fun ClinicWaitingAuthenticationPage(clinicId: Int, patientId: Int, onDone: () -> Unit, onAuthRestart: () -> Unit, onFullRestart: () -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    // Scoped to the activity, so any composable in this activity asking for it gets the same
    // instance; reset on dispose clears it.
    val model: ClinicAuthViewModel = viewModel(viewModelStoreOwner = activity)
    val auth = model.auth.collectAsState()
    val actionGuid = model.actionGUID.collectAsState()
    // Refreshes the authentication state when a result broadcast arrives
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                model.update(clinicId, patientId)
            }
        }
    }
    // Catches a success that is already set when the screen resumes, since the keyed effect below
    // fires only when the value changes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val authValue = auth.value
        if (authValue != null && authValue.isSuccess) {
            onDone()
        }
    }
    DisposableEffect(Unit) {
        ContextCompat.registerReceiver(
            activity,
            updatesReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR${patientId}"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The receiver is registered before start and update, so a broadcast that follows them can
        // reach it.
        model.start(clinicId, patientId)
        model.update(clinicId, patientId)
        onDispose {
            activity.unregisterReceiver(updatesReceiver)
            model.reset()
        }
    }
    // Each new action GUID re-checks the checker service and starts it, with no extra arguments,
    // if it is not running.
    LaunchedEffect(actionGuid.value) {
        if (!ServiceHelper.ServiceIsStarted(activity, AuthorizationCheckerService::class.java)) {
            ServiceHelper.StartService(activity, AuthorizationCheckerService::class.java, null)
        }
    }
    // Fires onDone when the success flag becomes true; null or false does nothing.
    LaunchedEffect(auth.value?.isSuccess) {
        auth.value?.takeIf { it.isSuccess == true }?.let { onDone() }
    }
    ClinicWaitingAuthInfo(clinicId,
        patientId,
        onAuthRestart = {
            ServiceHelper.StopService(activity, AuthorizationCheckerService::class.java)
            removeProfile(clinicId, activity)
            onAuthRestart()
        },
        onUserRemove = {
            ServiceHelper.StopService(activity, AuthorizationCheckerService::class.java)
            removeUserAndPhone(clinicId, activity)
            onFullRestart()
        },
        isRestricted = false)
}

/**
 * Deletes the current user's patient data and this clinic's authentication record and returns that
 * user, or returns null with nothing deleted.
 */
private fun removeProfile(clinicId: Int, context: Context): UserDataModel? {
    val main = ApplicationDataManager.getInstance(context)
    val db = main.database
    val user = db.currentUser
    if (user != null) {
        db.DeletePatientData(user.PatientId)
        db.DeleteAuthenticationInformation(clinicId, user.PatientId)
        return user
    }
    return null
}

private fun removeUserAndPhone(clinicId: Int, context: Context) {
    // With no current user, the service stop and application data removal are skipped.
    removeProfile(clinicId, context)?.let {
        ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
        val main = ApplicationDataManager.getInstance(context)
        main.remove(context)
    }
}
