/*
 * Wraps caller content with two dialogs, user selection and waiting for clinic authentication, and
 * passes that content two lambdas that open them. Both dialogs are driven by remembered state: a
 * flag for selection and a nullable user id for authentication. The selection dialog can open the
 * authentication dialog by handing it a user id. A caller can also open authentication from
 * outside through a parameter, which is consumed once and then reset.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationDialog
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

@Composable
fun SelectUserContext(
    showSelectUser: Boolean = false,
    showAuthDialog: Boolean = false,
    navigateToAddProfile: () -> Unit,
    fragment: NextFragment? = null,
    showClinicAuthDialogForUser: Int? = null,
    resetClinicAuthDialog: (() -> Unit)? = null,
    content: @Composable (onShowSelectUserDialog:() -> Unit, onShowAuthUserDialog:(Int)->Unit) -> Unit) {

    val context = LocalContext.current
    var showSelectUserDialog = remember { mutableStateOf(false) }
    // Null hides the authentication dialog; any user id shows it for that user.
    var showAuthUserDialog = remember { mutableStateOf<Int?>(null) }

    showAuthUserDialog.value?.let { userId ->
        ClinicWaitingAuthenticationDialog(
            clinicId = DataPathDefault.clinicIdLoadFromXml(context),
            userId = userId,
            onDismiss = { showAuthUserDialog.value = null },
            navigateToAddProfile = navigateToAddProfile
        )
    }

    if (showSelectUserDialog.value) {
        // Its confirmation callback only sets the authentication user id and does not clear the
        // selection flag.
        SelectUserDialog(
            mainUserMode = showSelectUser,
            preselect = showAuthDialog,
            navigateToAddProfile = navigateToAddProfile,
            onDismiss = { showSelectUserDialog.value = false },
            onShowClinicConfirmationDialog = { showAuthUserDialog.value = it },
            nextFragment = fragment
        )
    }

    // Keyed on the parameter, so it reruns only when the requested id changes; calling the reset
    // lets the same id, such as 5, 5, trigger again.
    LaunchedEffect(showClinicAuthDialogForUser) {
        if (showClinicAuthDialogForUser!=null){
            showAuthUserDialog.value = showClinicAuthDialogForUser
            resetClinicAuthDialog?.invoke()
        }
    }

    // The first lambda opens user selection; the second opens authentication for the given user
    // id.
    content(
        { showSelectUserDialog.value = true },
        { showAuthUserDialog.value = it }
    )

}
