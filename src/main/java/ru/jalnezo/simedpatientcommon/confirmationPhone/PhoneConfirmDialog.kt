/*
 * Shows a bottom-anchored dialog where the user types a short numeric confirmation code, and sends
 * that code to an activity-scoped `PhoneConfirmationModel` for the chosen
 * `PhoneConfirmDialogMode`. `PhoneConfirmDialog` asks the model to send a code when it opens,
 * keeps the typed digits in local state and renders them through `ConfirmDialogContent` and
 * `CodeEdit`. The model's `code`, `codeError` and `isSuccess` flows decide the next step: a filled
 * field is either submitted at once or waits for a button, an error clears the field, and success
 * closes the dialog. The model's state is reset when the dialog leaves composition.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Draws a hidden text field as `length` underlined cells, one digit per cell. The caller owns the
 * text through `code` and `onCodeChange`.
 */
@Composable
private fun CodeEdit(
    length: Int = 4,
    code: String,
    onCodeChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // Focus is requested only when the window reports focus, so the field gets focus once the
    // dialog window is focused.
    val focusRequester = remember { FocusRequester() }
    val windowInfo = LocalWindowInfo.current
    LaunchedEffect(windowInfo) {
        // Request focus for the field once the window becomes focused
        snapshotFlow { windowInfo.isWindowFocused }.collect { isFocused ->
            if (isFocused) focusRequester.requestFocus()
        }
    }

    // The value is rebuilt on every recomposition with the selection at the end, so the caret
    // always stays after the last digit and edits can only add or remove at the end.
    val value = TextFieldValue(text = code, selection = TextRange(code.length))
    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done
    )
    // The Done key submits only when exactly four digits are present. The default Done action runs
    // in every case.
    val keyboardActions = KeyboardActions(onDone = {
        if(code.length == 4) onSubmit()
        defaultKeyboardAction(ImeAction.Done)
    })

    BasicTextField(
        value = value,
        onValueChange = { newValue ->
            if (newValue.text.length <= length) {
                // Input longer than `length` is dropped as a whole. Shorter input keeps only its
                // digits: pasting "12a" yields "12", while pasting "12345" with length 4 leaves
                // the code unchanged.
                onCodeChange(newValue.text.filter { it.isDigit() })
            }
        },
        modifier = Modifier
            .focusRequester(focusRequester)
            .semantics { this.contentDescription = "Введите код из смс-сообщения" },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        decorationBox = { _ ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top
            ) {
                // `char` is either an empty string or a `Char`, and `toString()` turns both into
                // text.
                repeat(length) { index ->
                    val char = if (index >= code.length) "" else code[index]
                    // The highlighted cell is the next empty one, or the last cell once the code
                    // is full. For "12" that is index 2, and for "1234" it is index 3.
                    val cursor = index == code.length
                            || (code.length == length && index == length - 1)
                    // The highlighted cell gets a thicker accent-colored underline and a smaller
                    // gap above it.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(if (cursor) 5.dp else 6.dp)
                    ) {
                        Text(text = char.toString(), fontSize = 30.sp)
                        Box(
                            modifier = Modifier
                                .width(50.dp)
                                .height(if (cursor) 3.dp else 1.dp)
                                .background(
                                    color = if (cursor) colorResource(R.color.colorPrimary) else Color.Black
                                )
                        )
                    }
                }
            }
        }
    )
}

/**
 * Lays out the logo, a mode-specific instruction, the code cells and the error text. `prompt`
 * being non-null switches to the layout with a Continue button.
 */
@Composable
private fun ConfirmDialogContent(
    mode: ConfirmationMode,
    prompt: String?,
    code: String,
    onCodeChange: (String) -> Unit,
    error: String?,
    onSubmit: () -> Unit
) {
    // Holds 0 or 1 and drives the error's alpha in the layout without a prompt, so the error line
    // keeps its space while hidden.
    val errorOpacity = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(error) { errorOpacity.floatValue = if (error == null) 0f else 1f }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 15.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.width(170.dp),
            contentScale = ContentScale.FillWidth
        )
        Text(
            text = when (mode) {
                ConfirmationMode.SMS -> "Укажите код из смс-сообщения"
                ConfirmationMode.Call -> "Ожидайте входящего телефонного звонка, в котором Вам будет сообщен проверочный код"
                ConfirmationMode.Email -> "Введите код, отправленный на указанную электронную почту"
            },
            fontSize = if (mode == ConfirmationMode.SMS) 23.sp else 20.sp,
            textAlign = TextAlign.Center
        )
        CodeEdit(code = code, onCodeChange = onCodeChange, onSubmit = onSubmit)
        // With a prompt, the error line appears and disappears with `AnimatedVisibility`. Without
        // one, it fades in place through `Crossfade`.
        if (prompt != null) {
            AnimatedVisibility(visible = error != null) {
                PrimaryTextError(error ?: "")
            }
        } else {
            Crossfade(targetState = errorOpacity.floatValue, label = "") {
                PrimaryTextError(
                    error ?: "",
                    modifier = Modifier.alpha(it),
                    align = TextAlign.Center
                )
            }
        }
        // The button is enabled only at four digits and calls the same submit path as the
        // keyboard's Done key.
        if (prompt != null) PrimaryButton(
            text = "Продолжить",
            enabled = code.length == 4,
            onClick = onSubmit
        )
    }
}

/**
 * Dialog to show and confirm by Phone
 *
 * @param phone User's phone, or the e-mail in [PhoneConfirmDialogMode.ConfirmEmail] mode
 * @param userId In [PhoneConfirmDialogMode.ConfirmEmail] mode, the patient whose e-mail is confirmed
 *
 * @param onDismiss callback when the dialog closes
 * @param onSuccess callback if the confirm is successfull, returns the code
 */
@Composable
fun PhoneConfirmDialog(
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit = {},
    phone: String? = null,
    userId: Int = 0,
    mode: PhoneConfirmDialogMode
) {
    // The cast throws if the hosting activity is not a `ComponentActivity`.
    val activity = LocalActivity.current as ComponentActivity
    val controller = LocalSoftwareKeyboardController.current
    val manager = LocalFocusManager.current

    // Scoping the model to the activity means every opening of this dialog shares one model
    // instance.
    val model = viewModel<PhoneConfirmationModel>(viewModelStoreOwner = activity)
    // `_code` is what the field shows and what gets confirmed. The model's `code` only seeds it.
    var _code by remember { mutableStateOf("") }
    val codeError by model.codeError.collectAsState()
    val code by model.code.collectAsState()
    val isSuccess by model.isSuccess.collectAsState()

    var isRetry by remember { mutableStateOf(false) }

    // Sends `_code` to the model call that matches the mode. Modes that need `phone` do nothing
    // when it is null, and `ConfirmEmail` also passes `userId`.
    val onConfirm: () -> Unit = {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> model.confirmSignDocument(_code)
            PhoneConfirmDialogMode.DeleteUser -> model.confirmDeleteProfile(_code)
            PhoneConfirmDialogMode.ResetPassword -> if (phone != null) model.confirmResetPassword(phone, _code)
            PhoneConfirmDialogMode.ConfirmPhone -> if (phone != null) model.confirmRegisterPhone(phone, _code)
            PhoneConfirmDialogMode.ConfirmEmail -> if (phone != null) model.confirmEmail(phone, _code, userId)
            else -> {}
        }
    }

    // Asks the model to send a code once per mode. `ConfirmEmail` issues no request from here.
    LaunchedEffect(mode) {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> model.requestSignDocument()
            PhoneConfirmDialogMode.DeleteUser -> model.requestDeleteProfile()
            PhoneConfirmDialogMode.ResetPassword -> if (phone != null) model.requestResetPassword(phone)
            PhoneConfirmDialogMode.ConfirmPhone -> if (phone != null) model.requestRegisterPhone(phone)
            else -> {}
        }
    }

    // A code supplied by the model is copied into the field, for example "1234" fills all four
    // cells.
    LaunchedEffect(code) {
        code?.let { _code = it }
    }

    // Four digits are confirmed automatically only if the model supplied no code, or after an
    // error. With a model code of "1234", nothing is sent until Continue is tapped. Typing while
    // an error is shown clears that error; `codeError` is read here but is not a key.
    LaunchedEffect(_code) {
        if (_code.length == 4 && (code == null || isRetry)) onConfirm()
        else if (_code.isNotEmpty() && codeError != null) model.clearError()
    }
    // After an error the field is emptied and later four-digit entries are confirmed
    // automatically, even when the model supplied a code.
    LaunchedEffect(codeError) {
        if (codeError != null) {
            _code = ""
            isRetry = true
        }
    }

    // On success the keyboard is hidden, the confirmed code is passed to `onSuccess`, and only
    // then is the dialog closed.
    LaunchedEffect(isSuccess) {
        if (isSuccess) {
            controller?.hide()
            onSuccess(_code)
            onDismiss()
        }
    }

    // The model outlives the dialog, so its state is reset here. Otherwise the next dialog would
    // open showing the error and wipe its field, or take the old success as its own.
    DisposableEffect(Unit) { PhoneConfirmDisposable(model, manager, controller) }

    // Dismissing from outside the dialog also hides the keyboard before calling `onDismiss`.
    Dialog(
        onDismissRequest = {
            controller?.hide()
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        (LocalView.current.parent as DialogWindowProvider).window
            .setGravity(Gravity.BOTTOM)

        // The card gets more vertical padding when the model has no code, which is the layout
        // without the Continue button.
        Card(
            modifier = Modifier.fillMaxWidth().pagePadding(vertical = if (code == null) 30.dp else 15.dp),

            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colorResource(R.color.colorWhite))
        ) {
            // The instruction text is always the email text for `ConfirmEmail`. Every other mode
            // shows SMS or call text depending on `model.isSMSMode()`.
            ConfirmDialogContent(
                mode = when (mode) {
                    PhoneConfirmDialogMode.ConfirmEmail -> ConfirmationMode.Email
                    else -> if (model.isSMSMode()) ConfirmationMode.SMS else ConfirmationMode.Call
                },
                prompt = code,
                code = _code,
                onCodeChange = { _code = it },
                error = codeError,
                onSubmit = onConfirm
            )
        }
    }
}
