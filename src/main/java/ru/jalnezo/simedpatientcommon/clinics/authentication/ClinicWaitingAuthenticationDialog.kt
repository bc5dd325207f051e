/*
 * Shows a bottom sheet while one user's authorization request at a clinic is pending, and closes
 * it on success or error. ClinicAuthViewModel exposes the auth, error and actionGUID flows. On
 * each start the receiver is registered and start then update are called; on stop both are undone.
 * A change of actionGUID makes sure AuthorizationCheckerService is running. The two buttons hide
 * the sheet and remove the user through UserDataViewModel; the stop button also stops the service
 * and navigates to adding a profile.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.layout.Spacer
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

@Composable
fun ClinicWaitingAuthenticationDialog(
    clinicId: Int,
    userId: Int,
    onDismiss: () -> Unit,
    navigateToAddProfile: () -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Both view models are scoped to the activity, so their state outlives this dialog and is
    // shared with the activity's other screens, which is why reset is called when the dialog
    // stops.
    val authModel = viewModel<ClinicAuthViewModel>(viewModelStoreOwner = activity)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)

    val authentication by authModel.auth.collectAsState()
    val error by authModel.error.collectAsState()
    val actionGuid by authModel.actionGUID.collectAsState()

    // remember keeps one lambda across recompositions, bound to the clinicId and userId of the
    // first composition.
    val removeUser = remember { { userModel.removeUserAndAuthorization(clinicId, userId) } }

    // Refreshes the authorization state when the checker service reports a result
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                authModel.update(clinicId, userId)
            }
        }
    }
    // Registered on every start and paired with the unregister on stop or on leaving composition.
    // The action carries userId, so only results for this user arrive, and only from inside the app.
    LifecycleStartEffect(Unit) {
        ContextCompat.registerReceiver(
            activity,
            updatesReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR" + userId),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // The receiver is registered before these calls, so a result broadcast that arrives while
        // they run still triggers update.
        authModel.start(clinicId, userId)
        authModel.update(clinicId, userId)

        onStopOrDispose {
            activity.unregisterReceiver(updatesReceiver)
            authModel.reset()
        }
    }
    // Runs on first composition and again each time the GUID changes, null included; the running
    // check keeps repeated changes from starting the service a second time.
    LaunchedEffect(actionGuid) {
        if (!ServiceHelper.ServiceIsStarted(activity, AuthorizationCheckerService::class.java))
            ServiceHelper.StartService(activity, AuthorizationCheckerService::class.java, null)
    }
    // The initial null error returns at once. A non-null error shows a long toast, then hide
    // suspends until the sheet is gone, and only after that is onDismiss called.
    LaunchedEffect(error) {
        if (error == null) return@LaunchedEffect

        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее",
                Toast.LENGTH_LONG
            ).show()
        }
        sheetState.hide()
        onDismiss()
    }
    // Keyed on isSuccess, so it re-runs only when that value changes, for example null to false to
    // true, and dismisses only on true.
    LaunchedEffect(authentication?.isSuccess) {
        if (authentication?.isSuccess == true) {
            sheetState.hide()
            onDismiss()
        }
    }

    // Swiping the sheet away or tapping outside it calls onDismiss directly, without removing the
    // user or stopping the service as the buttons do.
    ModalBottomSheet(onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite),
        content = {
            val modifier = Modifier
                .padding(horizontal = dimensionResource(R.dimen.page_horizontal_padding))
                .fillMaxWidth()
            val onStopAuthorization = {
                ServiceHelper.StopService(
                    activity,
                    AuthorizationCheckerService::class.java
                )

                scope.launch {
                    // hide suspends until the sheet is hidden, so removal, navigation and
                    // onDismiss follow the animation, with onDismiss last.
                    sheetState.hide()
                    removeUser()
                    navigateToAddProfile()
                    onDismiss()
                }
                Unit
            }
            val onCancel = {
                scope.launch {
                    // Unlike stop, this leaves the checker service running and does not navigate.
                    sheetState.hide()
                    removeUser()
                    onDismiss()
                }
                Unit
            }

            ClinicWaitingAuthInfo(clinicId, userId, modifier, onStopAuthorization, onCancel)

            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > 29) 40.dp else 65.dp))
            Spacer(modifier = Modifier.navigationBarsPadding())
        })
}
