/*
 * Renders a patient's e-mail row that switches between a locked view and an in-place editor,
 * submits a new address through UserEmailViewModel and guides the user through code confirmation.
 * Loading, error, validity and send states come from the view model's flows, while local flags
 * track the lock, the text saved before editing and which dialog is open. The pencil unlocks the
 * field and saves the current text and confirmation flag. Check or Done submit through sendData,
 * and the cross or Back restore the saved values. While confirmation is pending, focusing the
 * field or tapping the info icon opens a prompt that leads to PhoneConfirmDialog in e-mail mode.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun UserEmailEdit(user: UserDataModel)
{
    // The host must be a ComponentActivity. It owns the shared user view model and is the context
    // for toasts.
    val activity = (LocalActivity.current as ComponentActivity)
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Attached to TextEdit so the pencil can move focus into the field and send or cancel can
    // release it.
    val focusRequester = remember {
        FocusRequester()
    }

    // Scoped to the activity, so update() acts on the activity-wide instance, not on one tied to
    // this row.
    val userInfoViewModel = viewModel<UserDataViewModel>(activity)

    val emailViewModel = viewModel<UserEmailViewModel>()

    val email by emailViewModel.email.collectAsState()
    val isLoading by emailViewModel.isLoading.collectAsState()
    val isError by emailViewModel.isError.collectAsState()
    val isEmailValid by emailViewModel.isEmailValid.collectAsState()
    val emailSendError by emailViewModel.emailSendError.collectAsState()
    val isSendSuccess by emailViewModel.isSendSuccess.collectAsState()
    val isSending by emailViewModel.isSending.collectAsState()

    // Rebuilt whenever the loaded e-mail changes, which discards unsent typing. The address on the
    // user record wins, so the loaded value shows only when user.Email is null.
    val text = remember(email) {
        mutableStateOf(
            (if (user.Email != null) user.Email else email)
        )
    }

    // Text saved when editing starts. Cancelling restores it, and the check button stays disabled
    // while the text equals it. Resets to null for a new user object.
    val savedValue: MutableState<String?> = remember(user) {
        mutableStateOf(null)
    }

    // True means the field is read-only and the pencil is shown. False means the user is typing
    // and the check and cross buttons are shown. Each user starts locked.
    val isEditing: MutableState<Boolean> = remember(user) {
        mutableStateOf(true)
    }

    // Pending confirmation. An Email with IsEmailConfirmed false gives true, and a null Email
    // gives false.
    val needConfirm: MutableState<Boolean> = remember(user) {
        mutableStateOf((user.Email != null && !user.IsEmailConfirmed))
    }

    // Counterpart of savedValue for needConfirm. Editing clears needConfirm, so cancelling must
    // put the earlier flag back.
    val savedNeedConfirm = remember {
        mutableStateOf(false)
    }

    // Until this row has sent an address, an error or success flag already present on opening
    // produces no toast and no refresh.
    val sendAttempted = remember {
        mutableStateOf(false)
    }

    // Recomputed each time isSendSuccess changes. It opens the code-entry dialog right after this
    // row's successful send and closes it when the flag drops back to false. The prompt's accept
    // button and the dialog's dismiss also set it.
    val showConfirmDialog = remember(isSendSuccess) {
        mutableStateOf((sendAttempted.value && isSendSuccess))
    }

    val showCodeDialog: MutableState<Boolean> = remember {
        mutableStateOf(false)
    }

    // Shared with TextEdit, so focus can be read both as state and as a stream of events.
    val interactionSource = remember {
        MutableInteractionSource()
    }

    val isFocused by interactionSource.collectIsFocusedAsState()

    // Runs only while confirmation is pending. Any later focus gain on the field then opens the
    // prompt. A change of needConfirm cancels the collection, and when the flag is false the
    // effect does nothing.
    LaunchedEffect(needConfirm.value) {
        if (needConfirm.value) {
            interactionSource.interactions.collect { interaction ->
                if (interaction is FocusInteraction.Focus)
                    showCodeDialog.value = true
            }
        }
    }

    // Hides the keyboard 200 ms after the code dialog closes, and also once on first composition,
    // when the dialog starts closed. If the dialog reopens within that window, the effect restarts
    // and the pending hide is cancelled.
    LaunchedEffect(showConfirmDialog.value) {
        if (!showConfirmDialog.value)
        {
            delay(200)
            keyboardController?.hide()
        }
    }

    // Loads again only when the patient changes. The shared model is reset on dispose, so neither
    // its errors nor the last send's success carry over to the next patient or opening.
    DisposableEffect(user.PatientId) {
        emailViewModel.getUserEmail(user)

        // The returned handle runs when PatientId changes or the row leaves composition.
        UserEmailDisposable(emailViewModel)
    }

    // Shows a long toast for each new send error, but only after this row has sent. The effect
    // reruns only when the value changes, so a repeated identical message shows once unless the
    // value changed in between.
    LaunchedEffect(emailSendError) {
        // The local copy lets the delegated state smart-cast to non-null.
        val sendError = emailSendError
        if (sendAttempted.value && sendError != null)
        {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    sendError,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Refreshes the shared user model once each time success turns true after this row's send.
    LaunchedEffect(isSendSuccess) {
        if (sendAttempted.value && isSendSuccess)
        {
            userInfoViewModel.update()
        }
    }

    // The boolean returned by sendEmail becomes the new lock state. True locks the field and marks
    // confirmation as pending. False leaves the editor open with the typed text. Focus is released
    // only on true.
    val sendData: () -> Unit =
        {
            isEditing.value = emailViewModel.sendEmail(
                user,
                text.value
            )

            if (isEditing.value)
            {
                sendAttempted.value = true
                needConfirm.value = true

                focusRequester.freeFocus()
                // force = true clears focus even from a field that would otherwise keep it.
                focusManager.clearFocus(true)
            }
        }

    // Back is intercepted only while the editor is open and focused. It restores the saved values
    // like the cross button, without that button's keyboard hide and error reset.
    if (isFocused && !isEditing.value) {
        BackHandler {
            focusRequester.freeFocus()
            focusManager.clearFocus(true)

            text.value = savedValue.value
            needConfirm.value = savedNeedConfirm.value

            isEditing.value = true
        }
    }

    if (showCodeDialog.value) {
        // Expiry decides both the accept label and what accept does.
        val confirmButtonText = if (user.isEmailConfirmationExpired()) "Запросить новый код" else "Ввести код"

        // Accept either re-sends the current text after expiry or opens the code-entry dialog.
        // onCancel unlocks the field like the pencil, but leaves the view model's errors
        // untouched. onDismiss only closes the prompt.
        ConfirmationDialog(
            title = "Подтверждение e-mail",
            onAccept = {
                if (user.isEmailConfirmationExpired()) {
                    // A null text sends nothing, but the prompt still closes.
                    if (text.value != null)
                        sendData()
                }
                else {
                    showConfirmDialog.value = true
                }
                showCodeDialog.value = false
            },
            onCancel = {
                showCodeDialog.value = false
                isEditing.value = false

                focusRequester.requestFocus()

                savedValue.value = text.value
                savedNeedConfirm.value = needConfirm.value

                needConfirm.value = false
            },
            onDismiss = {
                showCodeDialog.value = false
            },
            dismissText = "Изменить e-mail",
            acceptText = confirmButtonText
        ) {
            val message =
                if (user.isEmailConfirmationExpired())
                    "Срок действия кода подтверждения истек. Необходимо запросить новый код."
                else
                {
                    buildString {
                        // append adds no separator, so the word split across these two calls joins
                        // back into one.
                        append("Для подтверждения адреса электронной почты необходимо ввести код, вы")
                        append("сланный на указанную электронную почту.\n")

                        val minutesToExpiration = user.minutesToEmailConfirmExpiration

                        append("Запросить новый код можно через $minutesToExpiration ")

                        // Picks the Russian plural form for the count. 1 gives минуту, 3 gives
                        // минуты, and 0 or 7 gives минут.
                        append(when {
                            minutesToExpiration == 1 -> "минуту"
                            minutesToExpiration in 2 .. 4 -> "минуты"
                            else -> "минут"
                        })

                        append(".")
                    }
                }

            PrimaryText(message)
        }
    }

    if (showConfirmDialog.value)
    {
        val mode = PhoneConfirmDialogMode.ConfirmEmail

        // Reuses the phone confirmation dialog in e-mail mode, passing the address as phone. On
        // success it marks the address confirmed, clears the pending flag, refreshes user data and
        // shows a toast.
        PhoneConfirmDialog(
            onDismiss = { showConfirmDialog.value = false },
            onSuccess = {
                emailViewModel.setEmailConfirmed(user)
                needConfirm.value = false
                userInfoViewModel.update()
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Адрес электронной почты подтвержден",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            phone = text.value,
            userId = user.PatientId,
            mode = mode
        )
    }

    // Dp.Unspecified drops the minimum touch-target enlargement, so the 16 dp info button keeps
    // its stated size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
        Row (verticalAlignment = Alignment.Top) {
            // The bottom padding applies only while locked. Weight 0.90 leaves the rest of the row
            // to the buttons, and animateContentSize smooths the padding change.
            TextEdit(
                modifier = Modifier
                    .then(if (isEditing.value)
                            Modifier.padding(bottom = 8.dp)
                        else
                            Modifier
                    )
                    .weight(
                        0.90f
                    )
                    .focusRequester(focusRequester)
                    .animateContentSize(),
                placeholder = {
                    if (isError) {
                        // A load error replaces the placeholder. Otherwise a locked field shows
                        // "not specified" and an open editor shows an entry hint.
                        Text(
                            "Не удалось загрузить данные",
                            color = colorResource(R.color.colorWarning),
                            fontSize = 14.sp
                        )
                    }
                    else
                    {
                        PlaceholderText(
                            if (isEditing.value)
                                "Не указан"
                            else
                                "Введите адрес электронной почты"
                        )
                    }
                },
                trailingIcon = if (!isError)
                {
                    {
                        // No icon after a load error. A spinner shows while sending or while
                        // loading with no text yet. The info button shows only while confirmation
                        // is pending.
                        if ((isLoading && text.value == null) || isSending) {
                            LoadingIndicator()
                        }
                        else {
                            if (needConfirm.value) {
                                IconButton(
                                    onClick = {
                                        showCodeDialog.value = true
                                    },
                                    modifier = Modifier
                                        .size(16.dp)
                                ) {
                                    InfoIcon()
                                }
                            }
                        }
                    }
                }
                else
                    null,
                value = text.value ?: "",
                onValueChange = { text.value = it },
                readOnly = isEditing.value,
                verticalAlignment = Alignment.CenterVertically,
                singleLine = true,
                keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Email
                ),
                keyboardActions =
                KeyboardActions(
                    onDone = {
                        sendData()
                    }
                ),
                isError = !isEmailValid,
                interactionSource = interactionSource
            )

            Box(
                modifier = Modifier
                    .height(IntrinsicSize.Max)
                    .offset(y = (-4).dp)
                    .padding(start = 5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                androidx.compose.animation.AnimatedVisibility(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    visible = isEditing.value,
                    enter = fadeIn(),
                    exit = fadeOut()

                ) {
                    // Editing is blocked by a load error, a send in progress, or a load with no
                    // text yet. For example, loading while user.Email already supplies text still
                    // allows editing.
                    val enableEdit = (!isError && !isSending && !(isLoading && text.value == null))
                    // Unlocks the field, saves the text and pending flag for cancelling, and
                    // clears pending so the icon hides and focus stops opening the prompt.
                    IconButton(
                        onClick = {
                            isEditing.value = false

                            focusRequester.requestFocus()

                            savedValue.value = text.value
                            savedNeedConfirm.value = needConfirm.value

                            needConfirm.value = false

                            emailViewModel.resetErrors()
                        },
                        enabled = enableEdit
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_edit),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint =
                                if (enableEdit)
                                    colorResource(R.color.colorPrimary)
                                else
                                    LocalContentColor.current
                        )
                    }
                }

                androidx.compose.animation.AnimatedVisibility(
                    visible = !isEditing.value
                ) {
                    Row {
                        // Disabled for null or blank text, or for text unchanged from the saved
                        // value. For example, retyping the saved address disables it.
                        val canSend = (text.value != null && text.value!!.isNotBlank() && text.value != savedValue.value)

                        IconButton(
                            onClick = {
                                sendData()
                            },
                            enabled = canSend
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_baseline_check_24),
                                contentDescription = null,
                                tint =
                                    if (canSend)
                                        colorResource(R.color.colorPrimary)
                                    else
                                        LocalContentColor.current
                            )
                        }

                        // Hides the keyboard, releases focus, restores the saved text and flag,
                        // relocks the field and resets the view model's errors.
                        IconButton(
                            onClick = {
                                keyboardController?.hide()

                                focusRequester.freeFocus()
                                focusManager.clearFocus(true)

                                text.value = savedValue.value
                                needConfirm.value = savedNeedConfirm.value

                                isEditing.value = true

                                emailViewModel.resetErrors()
                            }
                        ) {
                            CloseIcon()
                        }
                    }
                }
            }
        }
    }
}
