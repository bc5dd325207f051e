/*
 * Shows a bottom sheet where the user accepts or signs order documents before payment. It reads
 * the order document, its error and the print form type from a UserConsentViewModel held by the
 * activity, and uses the signing flag to pick the title and button label for UserConsentDialog.
 * With signing on, onConfirmed opens PhoneConfirmDialog, whose code is passed to setSignCode.
 * Accepting hides the sheet, then calls onDismiss(false), onPaymentStart and showOrderPayment in
 * that order. Cancelling or dismissing calls onDismiss(true).
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserConsentDialog

@Composable
fun PaymentDialog(
    onDismiss: (Boolean) -> Unit,
    showOrderPayment: () -> Unit,
    onPaymentStart: (() -> Unit)? = null
) {
    val activity = LocalActivity.current as ComponentActivity
    // Both view models are scoped to the activity, not to this composable, so they share state
    // with other screens of the same activity. The cast throws if the host is not a
    // ComponentActivity.
    val model = viewModel<UserConsentViewModel>(activity)
    val phoneConfirmationModel = viewModel<PhoneConfirmationModel>(activity)
    val orderDocument = model.orderDocument.collectAsState()
    val error = model.orderError.collectAsState()
    val orderPrintFormType = model.orderPrintFormType.collectAsState()

    // Starts hidden. Only onConfirmed sets it, and only the first callback of PhoneConfirmDialog
    // clears it.
    val showPhoneConfirm = remember { mutableStateOf(false) }

    // skipPartiallyExpanded makes the sheet open at full height, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    val scope = rememberCoroutineScope()

    // This is the default title when signing is off, since the contract is then signed at the
    // clinic's registration desk.
    var title = "Оригинал договора нужно будет подписать и получить в регистратуре медицинского центра"

    if(model.useDocSigning){

        // With signing on, the TovCheckPersonContract form also includes the service contract
        // among the documents to sign. Any other form type gets the shorter title.
        title = if(orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
            "Подпишите договор на оказание услуг, спецификацию и согласие на медицинское вмешательство"
        else "Подпишите спецификацию на оказываемые услуги и согласие на медицинское вмешательство"

    }

    if(showPhoneConfirm.value)
        // Drawn beside the sheet rather than inside it. Its second callback passes the entered
        // code to setSignCode.
        PhoneConfirmDialog({
            showPhoneConfirm.value = false
        },{ code ->
            model.setSignCode(code)
        }, mode = PhoneConfirmDialogMode.SignDocument)

    // A swipe or an outside tap reports onDismiss(true), the same result as cancel.
    ModalBottomSheet(
        onDismissRequest = {
            onDismiss(true)
        },
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite),
    ) {

        Column(
            modifier = Modifier
                .fillMaxHeight(0.9f)
                .fillMaxWidth()
                .background(Color.White)
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            val document = orderDocument.value
            val errorDocument = error.value

            UserConsentDialog(
                data = document,
                error = errorDocument,
                onAccept = {
                    scope.launch {
                        // hide() suspends until the hide animation ends, so the callbacks below
                        // run only after the sheet is gone.
                        sheetState.hide()
                        onDismiss(false)
                        onPaymentStart?.invoke()
                        showOrderPayment()
                    }
                }, onCancel = {
                    scope.launch {
                        sheetState.hide()
                        onDismiss(true)
                    }
                },
                acceptLabel = if(model.useDocSigning) "Подписать" else "Подтвердить",
                title = title,
                readToEnd = model.requireScrollToBottom && model.useDocSigning,
                confirmBeforeAccept = model.useDocSigning,
                onConfirmed = { showPhoneConfirm.value = true },
                confirmModel = phoneConfirmationModel
            )


        }
    }

}
