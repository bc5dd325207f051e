/*
 * Shows a bottom sheet in which the current user reads and signs a document of the given kind,
 * after confirming with a phone code. On first composition it asks UserDataViewModel to load the
 * document text, then collects that text and any load error as state and passes them to
 * UserConsentDialog. Accepting takes the code held by PhoneConfirmationModel and, only when one is
 * present, calls the signing method that matches the document type and then hides the sheet. The
 * confirm step opens PhoneConfirmDialog through a local flag, and leaving the composition hides
 * the keyboard.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequestType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import kotlin.math.roundToInt

@Composable
fun UserContractDialog(
    documentType: SignDocumentType,
    onCancel: () -> Unit,
) {
    val mContext = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val activity = LocalActivity.current as ComponentActivity
    // Both view models are owned by the activity, not by this composable, so any other viewModel
    // call with the same activity as owner gets the same instances. The cast on the line above
    // requires the host to be a ComponentActivity.
    val model = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val phoneModel = viewModel<PhoneConfirmationModel>(viewModelStoreOwner = activity)

    val text by model.currentUserContractText.collectAsState()
    val error by model.currentUserContractTextError.collectAsState()

    var showPhoneConfirm by remember { mutableStateOf(false) }

    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp
    // The sheet body is 90% of the screen height, rounded to whole dp. For example, an 800 dp
    // screen gives 720 dp.
    val dialogHeight = (screenHeight * 0.9f).roundToInt()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val modalBottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val coroutineScope = rememberCoroutineScope()

    // Hides the sheet with animation, then reports cancellation
    val closeBottomSheet = remember(coroutineScope, modalBottomSheetState, onCancel) {
        {
            // hide() suspends until the closing animation ends. invokeOnCompletion then calls
            // onCancel, and it also runs if the job is cancelled, so the caller is told in either
            // case.
            coroutineScope.launch {
                modalBottomSheetState.hide()
            }.invokeOnCompletion {
                onCancel()
            }
        }
    }

    // The setting is read only once for each time the sheet enters composition. A change to it
    // shows only after the sheet is reopened.
    val requireScrollToBottom = remember {
        SettingsManager.getBooleanOption(
            mContext,
            DataPathDefault.clinicIdLoadFromXml(mContext),
            SettingType.RequireScrollToBottomContractForSigning
        )
    }

    // The Unit key runs the request once when the sheet appears, not on every recomposition.
    DisposableEffect(Unit) {
        model.requestContractForCurrentUser(documentType)

        onDispose {
            keyboardController?.hide()
        }
    }

    // The flag is set by the onConfirmed callback below and cleared when PhoneConfirmDialog is
    // dismissed.
    if (showPhoneConfirm) {
        PhoneConfirmDialog(
            onDismiss = { showPhoneConfirm = false },
            mode = PhoneConfirmDialogMode.SignDocument
        )
    }

    // This when is exhaustive, so a new SignDocumentType needs a branch here and in the accept
    // handler below.
    val title = when (documentType) {
        SignDocumentType.Contract -> "Подпишите пакет документов"
        SignDocumentType.EGISZRefusal -> "Подпишите отказ от передачи данных в ЕГИСЗ и Госуслуги"
        SignDocumentType.EGISZConsent -> "Подпишите согласие на передачу данных в ЕГИСЗ и Госуслуги"
    }

    // Unlike the cancel button, a dismiss request calls onCancel directly, without first launching
    // hide().
    ModalBottomSheet(
        onDismissRequest = { onCancel() },
        sheetState = modalBottomSheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(dialogHeight.dp)
                .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            UserConsentDialog(
                data = text,
                error = error,
                onAccept = {
                    val code = phoneModel.code.value
                    if (code != null) {
                        // If no code is held yet, accept does nothing and the sheet stays open.
                        // Refusal and consent both use the EGISZ signing call and differ only in
                        // the request type.
                        when (documentType) {
                            SignDocumentType.Contract ->
                                model.signContractForCurrentUser(code)
                            SignDocumentType.EGISZRefusal ->
                                model.signEGISZContractForCurrentUser(
                                    code,
                                    SignEGISZRefusalRequestType.SignRefusal
                                )
                            SignDocumentType.EGISZConsent ->
                                model.signEGISZContractForCurrentUser(
                                    code,
                                    SignEGISZRefusalRequestType.SignAgreement
                                )
                        }
                        // The sheet closes right after the sign call returns. This code does not
                        // wait for or check any result of signing.
                        closeBottomSheet()
                    }
                },
                onCancel = { closeBottomSheet() },
                title = title,
                readToEnd = requireScrollToBottom,
                onConfirmed = { showPhoneConfirm = true },
                confirmModel = phoneModel
            )
        }
    }
}
