/*
 * Shows a summary of the record being made (clinic, date and times, doctor, specialty, services
 * and their prices) and takes it through creation, confirmation and payment. Pressing
 * "Подтвердить" calls createModel.createRecord; when idr arrives, records that are free or without
 * time are confirmed as NoPayment, records where online payment is off are confirmed as PayLater,
 * and prepaid-only records are confirmed as PayNow or PayByDMS. Other payable records show a
 * payment panel where the user picks a method. Once confirmed, the record is marked finished and
 * success is reported, except for PayNow, which first goes through document signing and
 * startPayment, where the payment activity is opened. The state shared between the page and
 * PaymentMethodContent is passed in as MutableState objects.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.SelectPaymentMethodDialog
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.ui.PaymentButton

private val changeTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Изменить",
        fontWeight = FontWeight.Normal,
    )
}

// Label of the confirmation button: methods paid later or by DMS are confirmed, the rest are paid.
private fun PaymentMethod.payText(): String {
    return when (this) {
        PaymentMethod.PayByDMS -> "Подтвердить"
        PaymentMethod.PayLater -> "Подтвердить"
        else -> "Оплатить"
    }
}

/**
 * Bold text with no other styling, used for the titles of InfoItem.
 */
@Composable
private fun BoldText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, fontWeight = FontWeight.Bold)
}

/**
 * Secondary-coloured text used for the summary values; align is passed on to Text as is.
 */
@Composable
private fun InfoText(text: String, modifier: Modifier = Modifier, align: TextAlign? = null) {
    Text(text, modifier, colorResource(R.color.colorTextSecondary), textAlign = align)
}

/**
 * A bold title above its content, 3 dp apart; the overload below fills it with a single text
 * value.
 */
@Composable
private fun InfoItem(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoldText(title)
        content()
    }
}

@Composable
private fun InfoItem(title: String, value: String, modifier: Modifier = Modifier) {
    InfoItem(title, modifier) {
        InfoText(value)
    }
}

@Composable
fun RecordConfirmationPage(
    onBack: () -> Unit,
    onRecordChainSuccess: (id: String) -> Unit
) {
    val context = LocalActivity.current as ComponentActivity

    // All view models are scoped to the activity, so this page shares the record, user, DMS and
    // signing state with the other pages of the flow.
    val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val createModel: CreateReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)
    val confirmModel: UserConsentViewModel = viewModel(viewModelStoreOwner = context)
    val dmsModel: DMSViewModel = viewModel(viewModelStoreOwner = context)
    val signDocsModel: SignDocsViewModel = viewModel(viewModelStoreOwner = context)

    val activeUser by userModel.activeUser.collectAsState()
    // The branch is looked up once from the model's clinic and branch ids; when none is found, the
    // clinic name shows as empty text.
    val clinic = remember {
        ClinicRepository.getInstance(context).getBranch(model.clinicId.value.toInt(), model.branchId.value.toInt())
    }

    val selectedDate by model.selectedReceptionRecordDate.collectAsState()
    val selectedTime by model.selectedReceptionRecordTime.collectAsState()
    val selectedDoctor by model.selectedDoctor.collectAsState()
    val selectedWorker by model.selectedWorker.collectAsState()
    val selectedServices by model.selectedServices.collectAsState()
    val selectedAdditionals by model.additionalServices.collectAsState()

    // sumDiscount is the amount shown as payable and sumTotal the full price; the text near the
    // bottom shows their difference as the discount.
    val serverTotalSum by createModel.sumTotal.collectAsState()
    val serverDiscountSum by createModel.sumDiscount.collectAsState()

    val errorMessage by createModel.errorMessage.collectAsState()
    val isLoading by createModel.isLoading.collectAsState()
    val confirmed by createModel.isConfirmed.collectAsState()
    val paymentMethod by createModel.paymentMethod.collectAsState()
    val idr by createModel.idr.collectAsState()

    // Set when the user presses "Подтвердить"; together with idr it decides when the
    // payment-method dialog opens.
    var createRecordClicked by remember { mutableStateOf(false) }
    var errorDialogVisible by remember { mutableStateOf(false) }
    val internetServices by createModel.servicesInfo.collectAsState()
    val serviceParsedLabels = remember { mutableStateListOf<String>() }
    val showSignDocsDialog by signDocsModel.showSignDocsDialog.collectAsState()
    // Set by startPayment once the payment activity has been launched. It hides the confirm button
    // and locks the payment panel.
    val isPaymentDialogShown = remember { mutableStateOf(false) }
    // Set by the panel when PayLater or DMS is chosen, which locks the panel and shows the
    // overlay. It is reset on every change of errorMessage so a failed attempt can be retried.
    val paymentLaterState = remember { mutableStateOf(false) }
    var isPaymentLater by paymentLaterState

    // Set when DMS is chosen in the panel. The idr effect reads it for prepaid-only workers to
    // pick PayByDMS instead of PayNow.
    val paymentUseDMSState = remember { mutableStateOf(false) }
    var paymentUseDMS by paymentUseDMSState

    // Панель выбора оплаты показывается для платной записи с присвоенным idr
    val isPaymentPanelVisible = idr != null &&
            selectedWorker?.onlyPrepaid != true &&
            selectedDoctor?.recordWithoutTime != true &&
            serverDiscountSum != null && serverDiscountSum!! > 0.0

    // The DMS option is read once. While it is on and the policy check has not answered (null),
    // the overlay blocks the bottom area.
    val paymentByDMSEnabled = remember { SettingsManager.getBooleanOption(context, SettingType.UseDMSPolicies) }
    var dmsPolicyActive by remember { mutableStateOf<Boolean?>(null) }
    val showSelectPaymentMethodDialogState = remember { mutableStateOf(false) }
    var showSelectPaymentMethodDialog by showSelectPaymentMethodDialogState
    // Recomputed when the worker changes: prepaid-only workers start with PayNow, all others with
    // None, which keeps the pay button disabled until a method is picked.
    val selectedPaymentMethodState = remember(selectedWorker) {
        mutableStateOf(
            if (selectedWorker?.onlyPrepaid == true) PaymentMethod.PayNow else PaymentMethod.None
        )
    }
    var selectedPaymentMethod by selectedPaymentMethodState

    val currentPageIndex = remember { model.currentPageIndex }
    // The reformatted date followed by the selected times in reverse order, joined by "; ". With
    // times [10:00, 10:30], the text is the date, then "10:30; 10:00". trim drops the trailing
    // space when there are no times. This text is passed to onRecordChainSuccess.
    val recordDateTimeStr = remember(selectedDate, selectedTime) {
        val res = StringBuilder(
            selectedDate?.let { DateUtils.reformatDate(it) } ?: ""
        ).append(" ")
        if (selectedTime != null) {
            if (selectedTime!!.isNotEmpty()) {
                for (i in (selectedTime!!.size - 1) downTo 0) {
                    res.append(selectedTime!![i].time_start)
                    if (i > 0) {
                        res.append("; ")
                    }
                }
            }
        }
        res.toString().trim()
    }
    val scroll = rememberScrollState()

    // Sends promotion and notification statistics only for ids above 0. It is called for PayLater,
    // PayByDMS and PayNow confirmations, not for NoPayment.
    val markPromotion = remember {
        {
            val promoId = model.predefinedValues.promotionId
            if (promoId > 0) {
                createModel.sendPromotionStatistics(promoId)
            }
            val messageId = model.predefinedValues.messageId
            if (messageId > 0) {
                createModel.sendNotificationStatistics(messageId)
            }
            Unit
        }
    }

    // Resets consent and the confirmation-page, confirmed-by-user and finished flags before
    // leaving, so the header's step indicator no longer shows the record as confirmed or finished.
    val onCancelRecordChain = remember {
        {
            confirmModel.reset()
            model.setUserAtConfirmationPage(false)
            model.setRecordConfirmedByUser(false)
            model.setRecordFinished(false)

            onBack()
            Unit
        }
    }

    BackHandler { onCancelRecordChain() }

    // Runs once, in this order: mark the user as on this page, initialise createModel with the
    // current user and the record model, prepare the basket, switch signing to active-user mode,
    // and reset consent.
    LaunchedEffect(Unit) {
        model.setUserAtConfirmationPage(true)
        createModel.init(activeUser, model)
        createModel.prepareReceptionBasket()
        signDocsModel.setActiveUserMode(true)

        confirmModel.reset()
    }

    // Runs again when the active user changes, and only when the DMS option is on; its result
    // decides whether DMS is enabled in the method dialog.
    LaunchedEffect(activeUser) {
        // Заполняем данные, если opt-in
        if (paymentByDMSEnabled) {
            activeUser?.let {
                dmsPolicyActive = dmsModel.hasActiveDMSPolicy(it.PatientId)
            }
        }
    }

    // Runs when the created record gets its idr. The sum covers only the selected services'
    // prices, so additional services are not counted; for example, prices 0.0 and 0.0 give 0.0 and
    // the record is confirmed as NoPayment. The checks run in order, and a payable record whose
    // worker is not prepaid-only falls through with no confirmation, leaving the choice to the
    // panel.
    LaunchedEffect(idr) {
        if (idr == null) return@LaunchedEffect

        model.setRecordConfirmedByUser(
            true
        )

        val sum = (selectedServices?.sumOf { it.price } ?: 0.0)

        if (sum == 0.0 || selectedDoctor?.recordWithoutTime == true) {
            createModel.confirmRecord(PaymentMethod.NoPayment)
            return@LaunchedEffect
        }

        if (!createModel.isOnlinePaymentEnabled) {
            createModel.confirmRecord(PaymentMethod.PayLater)
            return@LaunchedEffect
        }

        if (selectedWorker?.onlyPrepaid == true) {
            createModel.confirmRecord(
                if (paymentUseDMS)
                    PaymentMethod.PayByDMS
                else
                    PaymentMethod.PayNow
            )
            return@LaunchedEffect
        }
    }

    // Runs when createModel reports confirmation. The record is marked finished first, then the
    // branch for the stored payment method decides between reporting success and starting the
    // signing step.
    LaunchedEffect(confirmed) {
        if (!confirmed) return@LaunchedEffect

        model.setRecordFinished()
        when (paymentMethod) {
            PaymentMethod.NoPayment -> {
                onRecordChainSuccess(recordDateTimeStr)
            }
            PaymentMethod.PayLater, PaymentMethod.PayByDMS -> {
                markPromotion()
                onRecordChainSuccess(recordDateTimeStr)
            }
            // PayNow does not report success here: the method is reset and signing starts, and
            // success comes from startPayment after the payment activity opens.
            PaymentMethod.PayNow -> {
                markPromotion()
                createModel.resetPaymentMethod()
                signDocsModel.onSignRequest()
            }
            else -> {}
        }
    }

    // Rebuilt when the server's service info changes. Without server info, each label uses the
    // local price; with it, the price is the server price × count, matched by servId, and server
    // entries not among the selected services are dropped. Example: price 1500.0 and count 2 give
    // "name - 3000.00 ₽"; a price of 0 shows only the name.
    LaunchedEffect(internetServices) {
        val services = selectedServices ?: return@LaunchedEffect
        serviceParsedLabels.clear()
        if (internetServices.isEmpty()) {
            serviceParsedLabels.addAll(services.map {
                it.name + if (it.price > 0) " - ${String.format(Locale.US, "%.2f", it.price)} ₽" else ""
            })
        } else {
            serviceParsedLabels.addAll(
                internetServices.mapNotNull {
                    val service = services.find { s -> s.id == it.servId } ?: return@mapNotNull null
                    val price = (it.price ?: 0.0) * it.count
                    service.name + if (price > 0) " - ${String.format(Locale.US, "%.2f", price)} ₽" else ""
                }
            )
        }
    }

    // Every change of errorMessage, including back to null, unlocks the panel by clearing the
    // pay-later and DMS flags. Only a non-null message opens the error dialog.
    LaunchedEffect(errorMessage) {
        isPaymentLater = false
        paymentUseDMS = false
        if (errorMessage != null) {
            errorDialogVisible = true
        }
    }

    // Scrolls to the bottom when the payment panel appears so it is in view.
    LaunchedEffect(isPaymentPanelVisible) {
        if (isPaymentPanelVisible) {
            scroll.animateScrollTo(scroll.maxValue)
        }
    }

    // After the user has pressed confirm and idr has arrived, opens the method dialog only when
    // the record has a time and the payable sum is above 0.
    LaunchedEffect(createRecordClicked, idr) {
        if (
            createRecordClicked && idr != null &&
            (selectedDoctor?.recordWithoutTime != true) &&
            serverDiscountSum != null
        ) {
            if ((serverDiscountSum ?: 0.0) > 0) {
                showSelectPaymentMethodDialog = true
            }
        }

    }

    // When the signing dialog appears for a known user and a record with idr, the internet
    // reception order is created for them.
    LaunchedEffect(showSignDocsDialog) {
        val recordIdr = idr
        val user = activeUser
        if (showSignDocsDialog && user != null && recordIdr != null) {
            confirmModel.createInternetReceptionOrder(
                user,
                recordIdr
            )
        }
    }

    // PayNow is offered only with online payment enabled; PayLater is disabled for prepaid-only
    // workers; DMS is shown by the option and enabled only with an active policy.
    if (showSelectPaymentMethodDialog) {
        SelectPaymentMethodDialog(
            payNowEnabled = createModel.isOnlinePaymentEnabled,
            payLaterDisabled = selectedWorker?.onlyPrepaid == true,
            showDms = paymentByDMSEnabled,
            dmsEnabled = dmsPolicyActive == true,
            onDismiss = {
                showSelectPaymentMethodDialog = false
            },
            selectedPaymentMethod = selectedPaymentMethod,
            onSelectPaymentMethod = { selectedPaymentMethod = it }
        )
    }

    // showOrderPayment starts the payment through startPayment; dismissing only hides the signing
    // dialog.
    if (showSignDocsDialog) {
        PaymentDialog(
            onDismiss = { signDocsModel.setShowSignDocsDialog(false) },
            showOrderPayment = {
                startPayment(
                    confirmModel,
                    context,
                    model,
                    onRecordChainSuccess,
                    recordDateTimeStr,
                    isPaymentDialogShown
                )
            }
        )
    }

    // Shown only while there is a message; closing it hides the dialog but keeps the message,
    // which keeps the confirm button disabled.
    if (errorDialogVisible && errorMessage != null) {
        RecordErrorDialog(
            message = errorMessage!!,
            onDismiss = {
                errorDialogVisible = false
            }
        )
    }

    Column (
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
            .verticalScroll(scroll),
    ) {
        RecordPageHeader(
            currentPageIndex,
            "Подтверждение записи",
            onButtonClick = { onCancelRecordChain() },
        )

        Column(
            modifier = Modifier.pagePadding(),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            Column(
                modifier = Modifier
                    .shadow(3.dp, shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                    .padding(start = 3.dp, end = 3.dp, top = 4.dp, bottom = 1.dp)
                    .border(
                        1.dp,
                        colorResource(R.color.colorPrimary),
                        RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
                    )
                    .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    InfoItem("Клиника:", clinic?.name ?: "", modifier = Modifier.weight(0.7f))
                    InfoItem("Дата:", recordDateTimeStr)
                }

                if (selectedDoctor?.recordWithoutTime == true) {
                    InfoText(
                        "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                        Modifier.fillMaxWidth()
                    )
                }

                InfoItem("Врач:", selectedWorker?.name ?: "")
                InfoItem("Специальность:", selectedDoctor?.name ?: "")
                InfoItem("Услуги:") {
                    if (selectedServices.isNullOrEmpty()) {
                        InfoText("Не выбраны")
                    } else {
                        Column {
                            serviceParsedLabels.forEach {
                                InfoText(it)
                            }
                        }
                    }
                }
                val adds = selectedAdditionals
                if (adds?.isNotEmpty() == true) {
                    InfoItem(
                        "Обязательные дополнительные услуги:"
                    ) {
                        Column {
                            adds.forEach { s ->
                                InfoText(s.name +
                                        if (s.cost > 0)
                                            " - ${String.format(Locale.US, "%.2f", s.cost * s.count)} ₽"
                                        else
                                            ""
                                )
                            }
                        }
                    }
                }
            }
            // The total line shows only when both sums are known and the payable sum is above 0,
            // and the discount only when the payable sum is below the total. Example: total 2000.0
            // and payable 1500.0 give "К оплате 1500.00 ₽ (скидка 500.00 ₽)".
            val discount = serverDiscountSum
            val permanent = serverTotalSum
            if (permanent != null && discount != null) {
                if (discount > 0) {
                    val sm = String.format(Locale.US, "%.2f", discount)
                    val d = if (discount < permanent)
                        String.format(Locale.US, "%.2f", permanent - discount)
                    else
                        null
                    Text(
                        text =
                            "К оплате $sm ₽" + if (d != null)
                                " (скидка $d ₽)"
                            else
                                "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 3.dp),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            if (selectedWorker?.onlyPrepaid == true) {
                InfoText(
                    "Запись к выбранному врачу возможна только при условии предоплаты",
                    modifier = Modifier.fillMaxWidth(),
                    align = TextAlign.Center
                )
            }
        }

        Spacer(Modifier.height(30.dp))

        Spacer(modifier = Modifier.weight(1f))

        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The confirm button shows only before the record has an idr, never for prepaid-only
            // workers (they create the record from the payment panel), and not after payment has
            // started.
            if (
                idr == null &&
                selectedWorker?.onlyPrepaid != true &&
                !isPaymentDialogShown.value
            ) {
                PrimaryButton(
                    "Подтвердить",
                    Modifier.fillMaxWidth().pagePadding(),
                    enabled = errorMessage == null
                ) {
                    createModel.createRecord() // Произойдет всплытие диалога выбора спосома оплаты (если нужно).
                    createRecordClicked = true
                }
            }

            // The panel slides in once the payable record has an idr, or from the start for
            // prepaid-only workers.
            androidx.compose.animation.AnimatedVisibility(
                isPaymentPanelVisible ||
                selectedWorker?.onlyPrepaid == true,
                enter = slideInVertically { it },
                exit = slideOutVertically { it }
            ) {
                // Arguments map to the panel as: method state, confirmation, signing model,
                // worker, createModel, method-dialog flag, payment-started flag
                // (isPaymentDialogShown), blocked flag (paymentLaterState) and DMS flag.
                PaymentMethodContent(
                    currentPageIndex,
                    selectedPaymentMethodState,
                    createModel.isConfirmed.collectAsState(),
                    signDocsModel,
                    model.selectedWorker.collectAsState(),
                    createModel,
                    showSelectPaymentMethodDialogState,
                    isPaymentDialogShown,
                    paymentLaterState,
                    paymentUseDMSState,
                )
            }

            // The translucent overlay consumes clicks on the bottom area while the record is
            // loading, a pay-later request is in flight, or the DMS check is pending.
            if (
                isLoading ||
                isPaymentLater ||
                (paymentByDMSEnabled && dmsPolicyActive == null)
            ) {
                Row(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.White.copy(0.6f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {}
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LoadingIndicator(
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
        }
    }
}

/**
 * Opens the payment activity when the consent model has a payment intent; with no intent nothing
 * happens and the record chain stays open. Before leaving the app it marks payment as started and
 * refreshes PinLockManager's last-active time. The record is marked finished and success reported
 * right after the activity starts, without waiting for a payment result.
 */
private fun startPayment(
    consentModel: UserConsentViewModel,
    context: ComponentActivity,
    recordModel: ReceptionRecordViewModel,
    onRecordChainSuccess: (String) -> Unit,
    recordDateTime: String,
    isPaymentStartedState: MutableState<Boolean>
) {
    var isPaymentStarted by isPaymentStartedState

    val paymentIntent = consentModel.getPaymentIntent()
    if (paymentIntent != null) {
        isPaymentStarted = true

        PinLockManager.getInstance(context).updateLastActive()
        context.startActivity(paymentIntent)

        recordModel.setRecordFinished()
        onRecordChainSuccess(recordDateTime)
    }
}

/**
 * Payment panel, numbered as the step after this page. The method summary opens the method dialog
 * on tap, but only until payment has started or the panel is locked. The pay button's text comes
 * from payText and it stays disabled while no method is chosen.
 */
@Composable
private fun AnimatedVisibilityScope.PaymentMethodContent(
    stepIndex: Int,
    selectedPaymentMethod: MutableState<PaymentMethod>,
    isConfirmed: State<Boolean>,
    signDocs: SignDocsViewModel,
    worker: State<WorkerReceptionRecordModel?>,
    createModel: CreateReceptionRecordViewModel,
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
        RecordPageHeader(stepIndex + 1, "Выберите способ оплаты")

        PaymentInfo(
            selectedPaymentMethod.value,
            {
                isPaymentDialogOpen = true
            },
            !isPaymentStarted && !isPaymentBlocked
        )

        PaymentButton(
            text = selectedPaymentMethod.value.payText(),
            enabled = selectedPaymentMethod.value != PaymentMethod.None
                    && !isPaymentStarted
                    && !isPaymentBlocked,
            modifier = Modifier.fillMaxWidth().pagePadding()
        ) {
            // PayLater and PayByDMS lock the panel before the request, and the lock is lifted only
            // when errorMessage changes.
            when (selectedPaymentMethod.value) {
                PaymentMethod.PayLater -> {
                    isPaymentBlocked = true
                    createModel.confirmRecord(PaymentMethod.PayLater)
                }

                PaymentMethod.PayNow -> {
                    // When signing is needed, the sign request runs instead of creating or
                    // confirming the createModel.
                    if (isConfirmed.value) {
                        signDocs.onSignRequest()
                    } else {
                        // For a prepaid-only worker the record does not exist yet, so it is
                        // created here. The idr effect then confirms it as PayNow, and the
                        // confirmation effect starts signing.
                        if (worker.value?.onlyPrepaid == true) {
                            createModel.createRecord()
                        } else {
                            createModel.confirmRecord(PaymentMethod.PayNow)
                        }
                    }
                }

                PaymentMethod.PayByDMS -> {
                    isPaymentBlocked = true
                    isPaymentStartedOnDms = true
                    // A prepaid-only record that is not yet confirmed is created with the DMS
                    // payment type; the idr effect then sees the DMS flag set just above and
                    // confirms with PayByDMS.
                    if (worker.value?.onlyPrepaid == true && !isConfirmed.value) {
                        createModel.createRecord(PaymentType.DMS)
                    } else {
                        createModel.confirmRecord(PaymentMethod.PayByDMS)
                    }
                }

                else -> {}
            }
        }
    }
}
