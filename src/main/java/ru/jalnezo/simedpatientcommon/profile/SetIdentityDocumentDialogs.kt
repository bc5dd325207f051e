/*
 * Checks a user's identity documents before they sign a contract or an EGISZ consent or refusal.
 * The composable takes three view models scoped to the activity, registers the signing handler
 * once, and reacts to their flows. A set edit user id opens the identity-document screen, zero
 * pops back, and a continue flag reruns the check. onRequestSigning picks the active or current
 * user and then shows the sign dialog, a toast, or the set-ID dialog, whose accept action installs
 * a result listener and sets the user to edit.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SetIdentityDocumentDialog

@Composable
fun SetIdentityDocumentDialogs(
    navController: NavController
) {
    // The cast throws if the host is not a ComponentActivity. Scoping the view models to the
    // activity lets this composable share the same instances with the identity-document screen it
    // navigates to.
    val activity = LocalActivity.current as ComponentActivity
    val userModel: UserDataViewModel = viewModel(activity)
    val identityDocModel: IdentityDocumentViewModel = viewModel(activity)
    val signDocsModel: SignDocsViewModel = viewModel(activity)

    val showSetIdDialogState = signDocsModel.showSetIdDialog.collectAsState()
    val legalPersonModeState = signDocsModel.legalPersonMode.collectAsState()
    val onSetIdentityDocState = signDocsModel.onSetIdentityDoc.collectAsState()
    val continueSignContract = signDocsModel.continueSignDocs.collectAsState()
    val editUserId = signDocsModel.editUserId.collectAsState()
    val documentType = signDocsModel.documentType.collectAsState()
    val identityDocCallback = identityDocModel.identityDocumentCallback.collectAsState()

    // Keyed on Unit, so the listener is registered once when this composable enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        signDocsModel.setOnSignRequestListener {
            onRequestSigning(
                signDocsModel = signDocsModel,
                userModel = userModel,
                activity = activity,
                identityDocModel = identityDocModel
            )
        }
    }

    // This also runs on first composition, so a callback that starts as null resets the edit
    // target at once.
    LaunchedEffect(identityDocCallback.value) {
        if (identityDocCallback.value == null) {
            signDocsModel.setEditUserIdentityDoc(null)
        }
    }

    // Zero and null mean different things here. Zero pops the back stack, null does nothing, and
    // any other id is passed to setCurrentUser before navigating, so the target screen finds the
    // user already set.
    LaunchedEffect(editUserId.value) {
        if (editUserId.value == 0) {
            navController.popBackStack()
        } else if (editUserId.value != null) {
            identityDocModel.setCurrentUser(editUserId.value!!)
            navController.navigateToIdentityDocument()
        }
    }

    // The flag is set back to false before rerunning. Otherwise it would stay true, and a later
    // true would not change the key or relaunch the effect.
    LaunchedEffect(continueSignContract.value) {
        if (continueSignContract.value == true) {
            signDocsModel.setContinueSignDocs(false)
            onRequestSigning(
                signDocsModel = signDocsModel,
                userModel = userModel,
                activity = activity,
                identityDocModel = identityDocModel
            )
        }
    }

    // Both buttons clear the flag. Accept then invokes the stored onSetIdentityDoc action, if one
    // is set.
    if (showSetIdDialogState.value == true) {
        SetIdentityDocumentDialog(
            onDismiss = {
                signDocsModel.setShowSetIdDialog(false)
            },
            onAccept = {
                signDocsModel.setShowSetIdDialog(false)
                onSetIdentityDocState.value?.invoke()
            },
            isMinor = legalPersonModeState.value == true,
            docType = documentType.value
        )
    }
}

/**
 * Reads the view models' current values at the moment of the call. The non-null assertions throw
 * if the chosen user or the main user has not been loaded.
 */
private fun onRequestSigning(
    signDocsModel: SignDocsViewModel,
    userModel: UserDataViewModel,
    activity: ComponentActivity,
    identityDocModel: IdentityDocumentViewModel
) {
    // When true, the active user's contract flag, record and document status are used; otherwise
    // the current user's are used.
    val isSignContractActiveUser = signDocsModel.isActiveUserMode.value
    val isCurrentUserContractSigned = if (isSignContractActiveUser) {
        userModel.activeUserIsContractSigned.value
    } else {
        userModel.isCurrentUserContractSigned.value
    }
    val signContractUser = if (isSignContractActiveUser) {
        userModel.activeUser.value!!
    } else {
        userModel.currentUser.value!!
    }
    val identityDocumentStatus = if (isSignContractActiveUser) {
        userModel.activeUserIdentityDocumentStatus.value
    } else {
        userModel.currentUserIdentityDocStatus.value
    }
    val documentType = signDocsModel.documentType.value
    // Only contracts take this path. A contract that is already signed, or contract signing being
    // turned off, goes straight to the sign dialog.
    if (documentType == SignDocumentType.Contract && (isCurrentUserContractSigned == true || !userModel.isContractSigningEnabled)) {
        signDocsModel.setShowSignDocsDialog(true)
        return
    }
    // Example with legalAge 18: an EGISZConsent for a 15-year-old whose main user is 16 shows the
    // EGISZ toast and stops. A contract whose signed flag is null fails both the true and false
    // tests, so it skips this check.
    if (
        (
            (
                documentType == SignDocumentType.Contract &&
                isCurrentUserContractSigned == false &&
                userModel.isContractSigningEnabled
            ) ||
            documentType == SignDocumentType.EGISZConsent ||
            documentType == SignDocumentType.EGISZRefusal
        ) &&
        signContractUser.age < userModel.legalAge
    ) {
        // A minor can only sign when the main user is of legal age
        val mainUser = userModel.mainUser.value!!
        if (mainUser.age < userModel.legalAge) {
            Toast.makeText(
                activity,
                if (documentType == SignDocumentType.Contract) activity.resources.getString(R.string.sign_contract_need_legal_person)
                else activity.resources.getString(R.string.egisz_need_legal_person),
                Toast.LENGTH_LONG
            ).show()
            return
        }
    }
    // A minor needs their own document first and then the main user's document. The sign dialog
    // opens only when both statuses are Success.
    if (signContractUser.age < userModel.legalAge) {
        if (identityDocumentStatus != ActionStatus.Success) {
            // The lambda runs only on accept. It installs the listener before setting the edit id,
            // so the listener is in place when the document screen reports back. On success, the
            // continue flag reruns this function, which then checks the main user's document.
            signDocsModel.setShowSetIdDialog(true) {
                identityDocModel.setIdentityDocumentResultListener {
                    if (it == ActionStatus.Success) {
                        signDocsModel.setContinueSignDocs(true)
                        signDocsModel.unsetEditUserIdentityDoc()
                    }
                }
                signDocsModel.setEditUserIdentityDoc(signContractUser.PatientId)
            }
        } else if (userModel.getMainUserIdentityDocStatus() != ActionStatus.Success) {
            // legalPersonMode true makes the dialog render with isMinor set while the main user's
            // document is collected.
            signDocsModel.setShowSetIdDialog(true, legalPersonMode = true) {
                identityDocModel.setIdentityDocumentResultListener {
                    if (it == ActionStatus.Success) {
                        signDocsModel.unsetEditUserIdentityDoc()
                        signDocsModel.setShowSignDocsDialog(true)
                    }
                }
                signDocsModel.setEditUserIdentityDoc(userModel.mainUser.value!!.PatientId)
            }
        } else {
            signDocsModel.setShowSignDocsDialog(true)
        }
    } else {
        // An adult needs only their own document; on success the sign dialog opens directly,
        // without a rerun.
        if (identityDocumentStatus != ActionStatus.Success) {
            signDocsModel.setShowSetIdDialog(true) {
                identityDocModel.setIdentityDocumentResultListener {
                    if (it == ActionStatus.Success) {
                        signDocsModel.unsetEditUserIdentityDoc()
                        signDocsModel.setShowSignDocsDialog(true)
                    }
                }
                signDocsModel.setEditUserIdentityDoc(signContractUser.PatientId)
            }
        } else {
            signDocsModel.setShowSignDocsDialog(true)
        }
    }
}
