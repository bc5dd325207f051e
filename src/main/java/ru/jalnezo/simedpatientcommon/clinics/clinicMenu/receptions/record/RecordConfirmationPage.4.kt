package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Does nothing when the consent holds no payment intent, so the flag stays false and the button
 * stays usable.
 */
private fun startPayment(
    sign: UserConsentViewModel,
    context: ComponentActivity,
    record: ReceptionRecordViewModel,
    openPinChange: (String) -> Unit,
    pinChangeKey: String,
    isPaymentStartedState: MutableState<Boolean>
) {
    var isPaymentStarted by isPaymentStartedState

    val paymentIntent = sign.paymentIntent
    if (paymentIntent != null) {
        // Set before launching so the payment controls are disabled while the user is in the
        // payment activity.
        isPaymentStarted = true

        // Refreshes the pin-lock activity time just before leaving for the payment screen.
        PinLockManager.getInstance(context).updateLastActive()
        context.startActivity(paymentIntent)

        record.setRecordFinished()
        openPinChange(pinChangeKey)
    }
}

@Composable
private fun AnimatedVisibilityScope.PaymentMethodContent(
    stepIndex: Int,
    selectedPaymentMethod: MutableState<PaymentMethod>,
    isSigned: State<Boolean>,
    signDocs: SignDocsViewModel,
    worker: State<WorkerReceptionRecordModel?>,
    record: CreateReceptionRecordViewModel,
    isPaymentDialogOpenState: MutableState<Boolean>,
    isPaymentStartedState: MutableState<Boolean>,
    isPaymentBlockedState: MutableState<Boolean>,
    isPaymentStartedOnDmsState: MutableState<Boolean>
) {
    var isPaymentDialogOpen by isPaymentDialogOpenState
    val isPaymentStarted by isPaymentStartedState
    var isPaymentBlocked by isPaymentBlockedState
    var isPaymentStartedOnDms by isPaymentStartedOnDmsState

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Steps are shown starting from 1.
        RecordPageHeader(stepIndex + 1, "Выберите способ оплаты")

        PaymentInfo(
            selectedPaymentMethod.value,
            {
                isPaymentDialogOpen = true
            },
            !isPaymentStarted && !isPaymentBlocked
        )

        PaymentButton(
            text = payText(selectedPaymentMethod.value),
            enabled = selectedPaymentMethod.value != PaymentMethod.None
                    && !isPaymentStarted
                    && !isPaymentBlocked,
            modifier = Modifier.fillMaxWidth().pagePadding()
        ) {
            when (selectedPaymentMethod.value) {
                PaymentMethod.PayLater -> {
                    // Blocked before the request so repeated taps cannot send a second
                    // confirmation.
                    isPaymentBlocked = true
                    record.confirmRecord(PaymentMethod.PayLater)
                }

                PaymentMethod.PayNow -> {
                    // When signing is needed, the sign request runs instead of creating or
                    // confirming the record.
                    if (isSigned.value) {
                        signDocs.onSignRequest()
                    } else {
                        // A null worker counts as not prepaid-only and goes to confirmation.
                        if (worker.value?.onlyPrepaid == true) {
                            record.createRecord()
                        } else {
                            record.confirmRecord(PaymentMethod.PayNow)
                        }
                    }
                }

                PaymentMethod.PayByDMS -> {
                    isPaymentBlocked = true
                    isPaymentStartedOnDms = true
                    // Only a prepaid-only worker with no signing creates the record with the DMS
                    // type; every other case confirms.
                    if (worker.value?.onlyPrepaid == true && !isSigned.value) {
                        record.createRecord(PaymentType.DMS)
                    } else {
                        record.confirmRecord(PaymentMethod.PayByDMS)
                    }
                }

                else -> {}
            }
        }
    }
}
