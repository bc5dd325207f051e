/*
 * Composable screen that shows the current patient's profile and routes its actions to three view
 * models scoped to the hosting activity. State flows from UserDataViewModel and SignDocsViewModel
 * are collected on each recomposition and handed to ProfileInfo, while remembered local flags
 * decide which dialog is drawn above the page. Contract and EGISZ file lists either open their
 * single document directly or show a selection dialog. Signing requests go through
 * SignDocsViewModel, and editing the identity document registers a result listener before
 * navigating away.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserContractDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserEGISZConfirmDialog
import ru.jalnezo.simedpatientcommon.ui.Page

/**
 * All navigation and document display is delegated to the caller through these callbacks, so this
 * function only decides when to invoke them.
 */
@Composable
fun ProfileInfoPage(
    onShowDocument: (ReceptionDocumentEntity) -> Unit,
    onShowDeleteProfileDialog: () -> Unit,
    navigateBack: () -> Unit,
    navigateToEditIdentityDoc: (userId: Int) -> Unit,
    navigateToEditDMS: (policy: InsurancePolicy?) -> Unit
) {
    // The screen must be hosted by a ComponentActivity; any other host, or none, makes this cast
    // throw.
    val parentActivity = LocalActivity.current as ComponentActivity
    // Passing the activity as owner gives the same view model instances to every composable in
    // that activity that asks with this owner, so state survives navigating between those screens.
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = parentActivity)
    val identityDocumentViewModel = viewModel<IdentityDocumentViewModel>(viewModelStoreOwner = parentActivity)
    val signDocsViewModel = viewModel<SignDocsViewModel>(viewModelStoreOwner = parentActivity)
    val keyboardController = LocalSoftwareKeyboardController.current

    // Each collected value is a snapshot; any emission from its flow recomposes this function with
    // the new value.
    val currentUser = userDataViewModel.currentUser.collectAsState().value
    val mainUser = userDataViewModel.mainUser.collectAsState().value
    val isContractSigned = userDataViewModel.isCurrentUserContractSigned.collectAsState().value
    val identityDocument = userDataViewModel.currentUserIdentityDoc.collectAsState().value
    val identityDocStatus = userDataViewModel.currentUserIdentityDocStatus.collectAsState().value
    val identityDocError = userDataViewModel.currentUserIdentityDocError.collectAsState().value
    val contractStatus = userDataViewModel.currentUserContractStatus.collectAsState().value
    val contractFileStatus = userDataViewModel.currentUserContractFileStatus.collectAsState().value
    val contractEndDate = userDataViewModel.currentUserContractEndDate.collectAsState().value
    val currentUserContracts = userDataViewModel.currentUserContracts.collectAsState().value
    val sendToEgisz = userDataViewModel.currentUserSendToEGISZ.collectAsState().value
    val egiszStatus = userDataViewModel.currentUserEGISZStatus.collectAsState().value
    val egiszFileStatus = userDataViewModel.currentUserEGISZFileStatus.collectAsState().value
    val currentUserEGISZFiles = userDataViewModel.currentUserEGISZFiles.collectAsState().value
    val showSignDocsDialog = signDocsViewModel.showSignDocsDialog.collectAsState().value
    val documentType = signDocsViewModel.documentType.collectAsState().value

    // These flags survive recomposition but reset to their defaults whenever the screen leaves and
    // re-enters composition.
    var showContractSelectDialog by remember { mutableStateOf(false) }
    var egiszDialogType by remember { mutableStateOf<SignDocumentType?>(null) }
    var showEgiszFileSelectDialog by remember { mutableStateOf(false) }

    // The settings are read once per entry into composition, so a change made while the screen is
    // shown is not picked up.
    val useDmsPolicies = remember { SettingsManager.getBooleanOption(parentActivity, SettingType.UseDMSPolicies) }
    val useSendToEgisInfo = remember { SettingsManager.getBooleanOption(parentActivity, SettingType.UseSendToEGISInfo) }

    // Keyed on Unit, this runs once each time the screen enters composition.
    LaunchedEffect(Unit){
        signDocsViewModel.setActiveUserMode(false)
    }

    // Hide the keyboard shortly after the sign dialog closes
    LaunchedEffect(showSignDocsDialog){
        // The effect also runs on first composition while the flag is false, so the keyboard is
        // hidden on opening too; if the flag flips again within the 100 ms delay, the effect is
        // cancelled before hiding.
        if(!showSignDocsDialog){
            delay(100)
            keyboardController?.hide()
        }
    }

    if(showContractSelectDialog){
        // With exactly one contract the document opens directly and the flag is cleared, so the
        // next recomposition skips this branch; a null, empty or multi-item list goes to the
        // selection dialog instead.
        if(currentUserContracts?.count() == 1) {
            onShowDocument(currentUserContracts[0])
            showContractSelectDialog = false
        } else {
            SelectDocumentDialog(
                currentUserContracts,
                onDismiss = { showContractSelectDialog = false },
                onSelect = onShowDocument
            )
        }
    }

    if(showEgiszFileSelectDialog){
        // Same rule as for contracts: one EGISZ file opens at once, any other count (or null)
        // shows the chooser.
        if(currentUserEGISZFiles?.count() == 1) {
            onShowDocument(currentUserEGISZFiles[0])
            showEgiszFileSelectDialog = false
        } else {
            SelectDocumentDialog(
                currentUserEGISZFiles,
                onDismiss = { showEgiszFileSelectDialog = false },
                onSelect = onShowDocument
            )
        }
    }

    // Visibility is owned by the view model; cancelling sets it to false, which also triggers the
    // keyboard effect above.
    if(showSignDocsDialog) {
        UserContractDialog(documentType, onCancel = {
            signDocsViewModel.setShowSignDocsDialog(false)
        })
    }

    // A non-null type means the confirmation dialog is shown. On accept, the type is cleared
    // before the sign request for that same type is sent.
    egiszDialogType?.let { type ->
        UserEGISZConfirmDialog(
            type,
            onAccept = {
                egiszDialogType = null
                signDocsViewModel.onSignRequest(type)
            },
            onDismiss = { egiszDialogType = null }
        )
    }

    // Nothing is drawn while there is no current user. The mainUser!! below requires mainUser to
    // be set whenever currentUser is. A null isContractSigned counts as unsigned. Switching EGISZ
    // on asks for EGISZRefusal, switching it off asks for EGISZConsent.
    if(currentUser != null){
        Page {
            ProfileInfo(
                user = currentUser,
                mainUser = mainUser!!,
                document = identityDocument,
                documentUploadStatus = identityDocStatus,
                documentError = identityDocError,
                showDmsInfo = useDmsPolicies,
                hasContract = userDataViewModel.isContractSigningEnabled,
                contractSigned = isContractSigned == true,
                hasEgisz = useSendToEgisInfo,
                egiszStatus = sendToEgisz,
                userEGISZStatus = egiszStatus,
                egiszDocumentStatus = egiszFileStatus,
                onEgiszDocumentClick = { showEgiszFileSelectDialog = true },
                contractSignStatus = contractStatus,
                receptionDocumentStatus = contractFileStatus,
                contractSignError = null,
                contractSignedDate = contractEndDate,
                onPolicyClick = navigateToEditDMS,
                onEditDocumentClick = {
                    identityDocumentViewModel.setIdentityDocumentResultListener { status ->
                        if(status == ActionStatus.Success){
                            // The listener is registered before navigating so the edit screen's
                            // result reaches it; only ActionStatus.Success triggers navigateBack,
                            // and any other status leaves navigation as it is.
                            navigateBack()
                        }
                    }
                    navigateToEditIdentityDoc(currentUser.PatientId)
                },
                onSignContractClick = { signDocsViewModel.onSignRequest() },
                onUpdateContract = { userDataViewModel.updateContractForCurrentUser() },
                onShowContractClick = { showContractSelectDialog = true },
                onEgiszChanged = {
                    egiszDialogType =
                        if (it) SignDocumentType.EGISZRefusal else SignDocumentType.EGISZConsent
                },
                onDeleteClick = onShowDeleteProfileDialog,
                onRoleSelected = { userDataViewModel.setCurrentUserRole(it) },
                majorAllowed = userDataViewModel.legalAge
            )
        }
    }
}
