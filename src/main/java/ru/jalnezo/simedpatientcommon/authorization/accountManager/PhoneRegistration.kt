/*
 * Builds the phone-number registration screen, where a number typed in local ten-digit form is
 * checked on the device before a confirmation dialog opens for it. The phone value and the resend
 * cooldown come from a PhoneConfirmationModel scoped to the hosting activity, not to this
 * composable. When that model reports the phone confirmed, the caller's onSuccess runs. A receiver
 * for a settings broadcast keeps the button label in step with the phone validation mode. Links to
 * legal documents are read from the default clinic.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

@Composable
fun PhoneRegistration(onSuccess: () -> Unit) {
    // The screen must be hosted in a ComponentActivity, because the cast throws for any other
    // host.
    val context = LocalActivity.current as ComponentActivity
    // Passing the activity as the owner gives every caller in that activity the same model
    // instance, and it outlives recompositions.
    val model = viewModel<PhoneConfirmationModel>(context)
    val isPhoneConfirmed = model.isPhoneConfirmed.collectAsState()
    val requestBlockedSecs = model.requestBlockedSecs.collectAsState()
    val clinicRepository = ClinicRepository.getInstance(context)

    val defaultClinic = clinicRepository.defaultClinic.collectAsState()
    // Seeded from the model only on first composition, so later changes to model.phone do not
    // overwrite what the user types.
    val phone = remember { mutableStateOf(model.phone.value ?: "") }
    // Starts true so the field shows no error before the first attempt.
    val isPhoneValid = remember { mutableStateOf(true) }
    val showConfirmDialog = remember { mutableStateOf(false) }

    val phoneValidationMode = remember {
        // Falls back to 1 when the option is unset, and only the value 2 changes the button label.
        mutableIntStateOf(SettingsManager.getIntOption(context, SettingType.PhoneValidationMode, 1))
    }

    // Requires exactly ten digits, so "9001234567" passes and "900123" fails. PhoneInput already
    // strips non-digits, so a failure here nearly always means too few digits. A pass only opens
    // the confirmation dialog and does not request a code itself.
    val validatePhone: (String) -> Unit = { phone ->
        val isValid = phone.length == 10 && phone.all { it.isDigit() }

        if (isValid) {
            isPhoneValid.value = true
            showConfirmDialog.value = true
        } else {
            isPhoneValid.value = false
            // The toast is posted through runOnUiThread so it reaches the main thread whichever
            // thread invokes the lambda.
            context.runOnUiThread {
                Toast.makeText(context,
                    "Проверьте корректность номера телефона",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Remembered so that the instance registered below is the same one that gets unregistered.
    val settingsUpdatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context != null) {
                    // Rereads the option on each settings broadcast, and the state change
                    // recomposes the button label.
                    phoneValidationMode.intValue =
                        SettingsManager.getIntOption(context, SettingType.PhoneValidationMode)
                }
            }
        }
    }

    // Keyed on Unit, so the receiver is registered once when the screen enters composition and
    // removed when it leaves. RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
    DisposableEffect(Unit) {
        ContextCompat.registerReceiver(
            context,
            settingsUpdatesReceiver,
            IntentFilter("ru.jalnezo.SETTINGS_UPDATED_BROADCAST"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose {
            context.unregisterReceiver(settingsUpdatesReceiver)
        }
    }

    // Reruns whenever the flag changes. If the model is already confirmed at first composition,
    // onSuccess fires straight away.
    LaunchedEffect(isPhoneConfirmed.value) {
        if (isPhoneConfirmed.value) {
            onSuccess()
        }
    }

    if(showConfirmDialog.value) {
        // The dialog's own success callback does nothing, because leaving this screen is driven by
        // isPhoneConfirmed in the model. Dismissing only hides the dialog.
        PhoneConfirmDialog(
            onDismiss = { showConfirmDialog.value = false },
            onSuccess = {},
            phone = phone.value,
            mode = PhoneConfirmDialogMode.ConfirmPhone
        )
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
        .padding(top = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()
        Text(
            text = "Регистрация",
            modifier = Modifier.padding(top = 20.dp),
            fontSize = 24.sp
        )
        Column(modifier = Modifier
            .padding(horizontal = dimensionResource(R.dimen.page_horizontal_padding), vertical = 20.dp)
            .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start) {
            SecondaryText("Номер телефона:")
            // Any edit clears the error flag. The keyboard Done action validates only outside the
            // cooldown, matching the button's enabled state.
            PhoneInput(
                value = phone.value,
                onValueChange = {
                    phone.value = it
                    isPhoneValid.value = true
                },
                onDone = {
                    if(requestBlockedSecs.value <= 0){
                        validatePhone(phone.value)
                    }
                },
                isError = !isPhoneValid.value
            )
        }

        // Mode 2 asks for a "verification code"; every other mode, including the default 1, says
        // the code comes by SMS.
        val okButtonText = if (phoneValidationMode.intValue == 2) "Запросить проверочный код" else "Получить код в СМС"

        // Disabled while the model reports a positive cooldown, so no new request can be started
        // until it reaches zero.
        PrimaryButton(
            text = okButtonText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimensionResource(R.dimen.page_horizontal_padding)),
            enabled = requestBlockedSecs.value <= 0
        ) { validatePhone(phone.value) }

        // Shows the remaining seconds, and it updates as the model's cooldown flow emits.
        if (requestBlockedSecs.value > 0) {
            SecondaryText(
                "Отправка следующего кода возможна через ${requestBlockedSecs.value} сек.",
                modifier = Modifier.padding(
                    horizontal = dimensionResource(R.dimen.page_horizontal_padding),
                    vertical = 20.dp
                ).align(Alignment.CenterHorizontally),
                align = TextAlign.Center
            )
        }

        // The weighted spacer takes the leftover height, pushing the document links toward the
        // bottom of the screen.
        Spacer(Modifier.weight(.9f))

        Column(
            modifier = Modifier.padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Renders nothing when the clinic or its link is missing or blank.
            DocLink(
                link = defaultClinic.value?.privacyPolicyLink,
                text = stringResource(R.string.privacyPolicyText)
            )
            // The user agreement is preferred, and the personal-data policy link is used only when
            // it is null. A blank but non-null agreement link shows neither link.
            val userAgreementLink = defaultClinic.value?.userAgreementLink
            if (userAgreementLink != null)
                DocLink(
                    link = userAgreementLink,
                    text = stringResource(R.string.user_agreement_url_text)
                )
            else
                DocLink(
                    link = defaultClinic.value?.personPolicyLink,
                    text = stringResource(R.string.user_privacy_policy_url_text)
                )
        }
    }
}

/**
 * Draws centred, underlined text that opens the link through IntentUtils. It emits nothing for a
 * null or blank link.
 */
@Composable
private fun DocLink(link: String?, text: String, modifier: Modifier = Modifier) {
    val context = LocalActivity.current as ComponentActivity
    // The early return comes after reading the activity, so the local is read on every composition
    // whether or not a link is shown.
    if(link.isNullOrBlank()) return
    ClickableText(text,
        modifier,
        TextAlign.Center, TextDecoration.Underline, 13.sp) {
        IntentUtils.openLink(context, link)
    }
}

/**
 * Non-digits are always stripped, so "900-123" becomes "900123". An 11-digit result starting with
 * 7 or 8 loses that country prefix, so a pasted "+7 900 123-45-67" becomes "9001234567". Anything
 * else is cut to its first 10 digits.
 */
@Composable
private fun PhoneInput(
    value: String, onValueChange: (String)->Unit, onDone: ()->Unit,
    isError: Boolean = false
) = TextEdit(value = value, onValueChange = {
    val digits = it.filter { c -> c.isDigit() }
    onValueChange(if (digits.length == 11 && (digits[0] == '7' || digits[0] == '8')) digits.drop(1) else digits.take(10)) },
    visualTransformation = MaskVisualTransformation("###) ###-##-##", "+7 (", true),
    contentPadding = PaddingValues(8.dp, 7.dp),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
    keyboardActions = KeyboardActions(
        onDone = { onDone.invoke() }),
    isError = isError)
