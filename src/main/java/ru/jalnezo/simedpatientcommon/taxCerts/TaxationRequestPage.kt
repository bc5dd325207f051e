/*
 * Builds a Compose screen where the user picks a taxpayer, a patient, a year and an email, then
 * sends a tax certificate request through TaxationRequestViewModel. Every choice is written
 * straight into the view model's flows, and the page redraws from the collected values. Toasts,
 * onDone and the resend after an identity-document edit run in LaunchedEffect blocks keyed on
 * those flows. When the view model sets setIdForUser above zero, a dialog sends the user to the
 * identity-document editor. A success there sets a continue flag, so the request is sent again
 * once this page shows.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.ArrayList
import java.util.Calendar
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.DropdownMenu
import ru.jalnezo.simedpatientcommon.ui.InfoCard
import ru.jalnezo.simedpatientcommon.ui.InfoText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * yearsCount sets how many years the year dropdown offers, counting back from the current year.
 * navigateToEditIdentityDoc and navigateBack are used only by the identity-document dialog flow.
 * onDone gets the chosen patient and year after a successful send.
 */
@Composable
fun TaxationRequestPage(
    yearsCount: Int = 4,
    navigateToEditIdentityDoc: () -> Unit,
    navigateBack: () -> Unit,
    onDone: (patient: UserDataModel?, year : Int) -> Unit,
) {
    val activity = LocalActivity.current as ComponentActivity
    // All three view models use the activity as their store owner, so any other screen of this
    // activity that asks the same way gets the same instances. The selections therefore survive
    // the trip to the identity-document editor and back.
    val viewModel: TaxationRequestViewModel = viewModel(viewModelStoreOwner = activity)
    val usersViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val identityDocumentViewModel: IdentityDocumentViewModel = viewModel(viewModelStoreOwner = activity)

    val users by usersViewModel.users.collectAsState()
    val payer by viewModel.payer.collectAsState()
    val patient by viewModel.patient.collectAsState()
    val year by viewModel.year.collectAsState()
    val email by viewModel.email.collectAsState()
    val payerInn by viewModel.payerInn.collectAsState()
    val requestError by viewModel.requestError.collectAsState()
    val isSending by viewModel.isSending.collectAsState()
    val status by viewModel.status.collectAsState()
    val hasActiveRequest by viewModel.hasActiveRequest.collectAsState()

    // A true value means the INN is accepted. The TextEdit gets required = !isInnValid, so the field
    // is highlighted only after a failed check on the button press.
    var isInnValid by remember { mutableStateOf(true) }
    // remember has no keys, so the list is built once per composition and a later change of
    // yearsCount does not rebuild it. Example: with yearsCount 4 and current year Y, the list is
    // Y, Y-1, Y-2, Y-3, newest first. A count of 0 gives an empty dropdown.
    val years : MutableList<String>  = remember {
        val startYear = Calendar.getInstance().get(Calendar.YEAR)
        val list : MutableList<String> = ArrayList(yearsCount)
        for(i in 0..<yearsCount){
            list.add((startYear - i).toString())
        }
        list
    }

    // The setting is read once while this page stays in composition, so a change to it takes
    // effect only when the page is composed anew. It decides whether an empty INN blocks sending
    // and whether the label shows the optional suffix.
    val innFillMandatory = remember {
        SettingsManager.getBooleanOption(activity, SettingType.InnIsMandatoryInTaxationRequests, false)
    }

    var showAddPayerSheet by remember { mutableStateOf(false) }

    val setIdForUser by viewModel.setIdForUser.collectAsState()
    val setIdForPayer by viewModel.setIdForPayer.collectAsState()
    val isContinueRequest by viewModel.isContinueRequest.collectAsState()

    // The identity-document listener sets isContinueRequest before it navigates back. This effect
    // then repeats the send without a second button press. It reruns only when the flag's value
    // changes.
    LaunchedEffect(isContinueRequest){
        if(isContinueRequest) {
            viewModel.requestCertificate()
        }
    }

    // Keyed on status, so the effect runs each time the status changes. Only Error and Success
    // show a toast, and any other status does nothing.
    LaunchedEffect(status) {
        if(status == ActionStatus.Error){
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Не удалось отправить запрос на оформление справки",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        else if(status == ActionStatus.Success){
            // Patient and year are captured before the runnable is posted, so onDone gets the
            // values current when the effect ran. A year that is not a number, such as an empty
            // one before any choice, becomes 0.
            val selectedPatient = patient
            val selectedYear = try {year.toInt()} catch (_: Exception) {0}
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Запрос на оформление справки отправлен",
                    Toast.LENGTH_LONG
                ).show()
                onDone(selectedPatient, selectedYear)
            }
        }
    }

    // resetError runs after the toast is shown, inside the same runnable, so the view model learns
    // the error was handled only once the user has been told.
    LaunchedEffect(requestError) {
        if (requestError != null) {
            val message = "Ошибка: ${requestError}"
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                viewModel.resetError()
            }
        }
    }

    // AddPayer hands back a user, a document and an INN. The sheet closes first, then all three
    // are written to the view model as the payer's data.
    if (showAddPayerSheet) {
        ModalBottomSheet(
            onDismissRequest = { showAddPayerSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color.White
        ) {
            AddPayer { user, doc, inn ->
                showAddPayerSheet = false
                viewModel.setPayer(user)
                viewModel.setPayerDoc(doc)
                viewModel.setPayerInn(inn)
            }
            // Extra bottom space is 15dp above Android 10 and 40dp on Android 10 and below. The
            // next spacer adds the navigation bar inset.
            Spacer(Modifier.height(if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
    // The listener is registered and the dialog hidden before navigating, so the dialog does not
    // reappear on return. On Success the continue flag is set first, then navigateBack runs on the
    // UI thread, and the effect keyed on isContinueRequest does the resend. forPayer tells the
    // dialog whether the missing document belongs to the payer.
    if(setIdForUser > 0) TaxationIdentityDocumentDialog(
        onHideDialog = { viewModel.hideSetIdDocDialog() },
        onChangeButtonClick = {
            identityDocumentViewModel.setCurrentUser(setIdForUser)
            identityDocumentViewModel.setIdentityDocumentResultListener { action ->
                if(action == ActionStatus.Success){
                    viewModel.setContinueRequestCertificate(true)
                    activity.runOnUiThread { navigateBack() }
                }
            }
            viewModel.hideSetIdDocDialog()
            navigateToEditIdentityDoc()
        },
        forPayer = setIdForPayer,
    )
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeader(
            text = "Оформление справки для ФНС",
        )

        Column(
            modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RecordPageHeader(
                number = 1,
                title = "Выберите налогоплательщика"
            )
            InfoText(
                text = "Можно указать данные пользователя, не зарегистрированного в приложении",
                modifier = Modifier.pagePadding(10.dp)
            )
        }

        // The payer list is the same users list as the patient list, plus a final item that opens
        // the add-payer sheet instead of choosing a user.
        DropdownMenu(
            label = "Выберите налогоплательщика",
            selectedValue = payer?.FIO() ?: "",
            modifier = Modifier.pagePadding(),
        ) { onClose ->
            for (user in users) {
                DropdownMenuItem(
                    text = { Text(text = user.FIO(), fontWeight = FontWeight.Normal) },
                    onClick = {
                        viewModel.setPayer(user, true)
                        onClose()
                    },
                    modifier = Modifier.background(Color.White)
                )
            }
            DropdownMenuItem(
                text = { Text(text = "Добавить данные пользователя", fontWeight = FontWeight.Normal) },
                onClick = {
                    onClose()
                    showAddPayerSheet = true
                },
                modifier = Modifier.background(Color.White)
            )
        }
        // The INN block shows only for a payer with a positive PatientId; a null payer counts as
        // 0. The enabled check on the field below repeats this condition, so inside this block it
        // is always true.
        if ((payer?.PatientId ?: 0) > 0)
            Column(
                modifier = Modifier.pagePadding(),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = buildAnnotatedString {
                        append("Укажите ИНН налогоплательщика")
                        // The optional suffix, in the secondary text colour, shows only when the
                        // setting does not make the INN mandatory.
                        if(!innFillMandatory){
                            withStyle(style = SpanStyle(color = colorResource(R.color.colorTextThird))) {
                                append(" (необязательно)")
                            }
                        }
                    }
                )
                // Input goes through StringUtils.numericInputFilter with a limit of 12, which
                // matches the twelve placeholders of the display mask (4 + 6 + 2). Typing sets
                // isInnValid back to true, so the error highlight clears at the first edit.
                TextEdit(
                    value = payerInn,
                    onValueChange = {
                        viewModel.setPayerInn(StringUtils.numericInputFilter(it, 12))
                        isInnValid = true
                    },
                    enabled = (payer?.PatientId ?: 0) > 0,
                    visualTransformation = MaskVisualTransformation("#### ###### ##"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    contentPadding = PaddingValues(10.dp),
                    isError = !isInnValid,
                    prefix = {
                        Icon(
                            painter = painterResource(R.drawable.ic_inn_cert),
                            contentDescription = "INN",
                            tint = Color.Unspecified,
                            modifier = Modifier.size(20.dp)
                        )
                    },
                )
            }

        RecordPageHeader(
            number = 2,
            title = "Выберите пациента"
        )

        // Unlike the payer list, the patient list has no item for adding a user; only users from
        // usersViewModel can be chosen.
        DropdownMenu(
            label = "Выберите пациента",
            selectedValue = patient?.FIO() ?: "",
            modifier = Modifier.pagePadding(),
        ) { onClose ->
            for (user in users) {
                DropdownMenuItem(
                    text = { Text(text = user.FIO(), fontWeight = FontWeight.Normal) },
                    onClick = {
                        viewModel.setPatient(user)
                        onClose()
                    },
                    modifier = Modifier.background(Color.White)
                )
            }
        }

        RecordPageHeader(
            number = 3,
            title = "Выберите год, за который оформляется справка"
        )
        // year is kept as a string, so the chosen item is shown as is, and it is turned into a
        // number only when onDone is called.
        DropdownMenu(
            label = "Выберите год",
            selectedValue = year,
            modifier = Modifier.pagePadding()
        ) { onClose ->
            for (item in years) {
                DropdownMenuItem(
                    text = { Text(text = item, fontWeight = FontWeight.Normal) },
                    onClick = {
                        viewModel.setYear(item)
                        onClose()
                    },
                    modifier = Modifier.background(Color.White)
                )
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.SpaceBetween,
        ){
            InfoText(
                text = "Выберите год, данные за который будут включены в справку для ФНС",
                modifier = Modifier.padding(start = 10.dp)
            )
        }

        // The email goes to the view model unchanged; this page neither filters nor checks it.
        TextEdit(
            value = email,
            onValueChange = {
                viewModel.setEmail(it)
            },
            modifier = Modifier.pagePadding(),
            prefix = {
                Icon(
                    painter = painterResource(R.drawable.ic_email),
                    contentDescription = "Email",
                    tint = Color.Unspecified,
                    modifier = Modifier.size(20.dp)
                )
            },
            contentPadding = PaddingValues(10.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )

        Spacer(Modifier.weight(1f))

        // While an active request exists, this card is shown and the send button below is
        // disabled, so no second request can start from here.
        AnimatedVisibility(hasActiveRequest) {
            InfoCard(
                text = "Уже есть запрос на формирование справки. Его необходимо исполнить или отменить и отправить сначала!",
                backgroundIconColor = colorResource(R.color.colorTextHeaderPrimary),
                modifier = Modifier.padding(2.5.dp)
            )
        }

        PrimaryButton(
            text = "Оформить",
            isLoading = isSending,
            modifier = Modifier
                .fillMaxWidth()
                .pagePadding(vertical = 10.dp),
            enabled = !hasActiveRequest
        ){
            // payerId is read before sending; a missing payer gives 0, which skips the INN update
            // after a send.
            val payerId = payer?.PatientId ?: 0
            // A mandatory but empty INN only turns on the error highlight, and nothing is sent.
            if(innFillMandatory && payerInn.isEmpty()) isInnValid = false
            else {
                // An empty INN is accepted when it is optional; any other value must pass
                // validateINN. Example: setting off and INN empty gives true, so the request is
                // sent.
                isInnValid = payerInn.isEmpty() || validateINN(payerInn)
                if (isInnValid) {
                    // requestCertificate is evaluated first, so the payerId check never stops the
                    // send itself. Only when it returns true and the payer has a positive id are
                    // the payer's INN saved and the user list reloaded.
                    if (viewModel.requestCertificate() && payerId > 0) {
                        viewModel.updatePayerInn()
                        usersViewModel.update()
                    }
                }
            }
        }
    }
}
