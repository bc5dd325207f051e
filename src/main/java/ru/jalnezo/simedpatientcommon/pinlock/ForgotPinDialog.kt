/*
 * Lets the user remove the PIN code by re-entering the account password in a Compose dialog.
 * ForgotPinDialog keeps the typed password in state and passes it to the private PasswordInput.
 * PasswordInput swaps its visual transformation so that a newly added character stays visible
 * briefly before everything is masked. On confirmation, the password is compared with the stored
 * credential, but only while an auth token exists. A match removes the PIN, locks the screen and
 * dismisses the dialog; a mismatch clears the field and shows a toast.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Поле ввода пароля: последний введённый символ виден около секунды,
 * затем пароль полностью скрывается.
 */
@Composable
private fun PasswordInput(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Holds the current masking mode. It starts with the last character visible and is replaced
    // both by the change callback and by the one-second timer below.
    val passwordTransformation = remember { mutableStateOf<VisualTransformation>(
        PasswordVisualTransformationWithLastCharVisible()
    ) }
    // Value before the latest edit, written by the change callback. The effect compares it with
    // the new value to tell typing from deletion.
    val prevValue = remember { mutableStateOf(value) }

    // После добавления символа через секунду скрываем и его
    LaunchedEffect(value) {
        // Deletions and same-length edits skip the timer, because the callback has already chosen
        // full masking. For example, prev "abc" and value "ab" gives 3 >= 2, so the effect
        // returns.
        if (prevValue.value.length >= value.length)
            return@LaunchedEffect
        // A new value restarts this effect and cancels a pending delay, so masking happens one
        // second after the most recently added character.
        delay(1000)
        if (isActive)
            passwordTransformation.value = PasswordVisualTransformation()
    }

    // The callback compares the old and new values. Growth, such as "ab" to "abc", reveals the
    // last character, while any other change masks everything.
    TextEdit(
        value, onValueChange = remember(value, onValueChange) {
            { newValue: String ->
                passwordTransformation.value = if (value.length < newValue.length)
                    PasswordVisualTransformationWithLastCharVisible()
                else
                    PasswordVisualTransformation()
                // The pre-edit value is stored before the change is propagated, so the relaunched
                // effect sees a shorter previous value and starts the timer.
                prevValue.value = value
                onValueChange(newValue)
            }
        },
        modifier = modifier, singleLine = true, visualTransformation = passwordTransformation.value,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        textAlign = TextAlign.Center
    )
}

/**
 * Диалог «Забыли PIN-код».
 *
 * Пользователь вводит пароль от учётной записи; при совпадении PIN-код удаляется.
 */
@Composable
fun ForgotPinDialog(onDismiss: () -> Unit) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The activity serves as the context for the data managers and for the toast.
    val context = LocalActivity.current as ComponentActivity
    val requester = remember { FocusRequester() }
    val password = remember { mutableStateOf("") }

    // Runs once; focus is requested after a short pause so the input is focused when the dialog
    // opens.
    LaunchedEffect(Unit) {
        delay(100)
        requester.requestFocus()
    }

    // Leaving composition by any route clears focus and hides the keyboard, not only when
    // dismissal goes through the lambda below.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus(true)
            keyboard?.hide()
        }
    }

    // Dialog dismiss requests, such as back or an outside tap, clean up focus and the keyboard
    // before notifying the caller.
    val onDismissHideKeyboard = {
        focusManager.clearFocus(true)
        keyboard?.hide()
        onDismiss()
    }

    Dialog(onDismissRequest = onDismissHideKeyboard, properties = DialogProperties(
        usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxWidth().pagePadding(), shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
            colors = CardDefaults.cardColors(colorResource(R.color.colorWhite))) {
            Column(Modifier.padding(20.dp, 20.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Введите пароль от учётной записи",
                    fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                PasswordInput(password.value, onValueChange = remember {
                    { newPassword ->
                        password.value = newPassword
                    }
                }, modifier = Modifier.fillMaxWidth().focusRequester(requester))

                // The button is disabled while the field is empty, so an empty password is never
                // checked.
                PrimaryButton("Подтвердить", modifier = Modifier
                    .fillMaxWidth(), enabled = password.value.isNotEmpty(),
                    onClick = remember(context, keyboard, focusManager, onDismiss) {
                        {
                            val authManager = ApplicationDataManager.getInstance(context).authManager
                            // Without a token the click does nothing and the dialog stays open.
                            if (authManager.getToken() != null) {
                                // If reading the credentials throws, pass is null, which never
                                // equals the non-empty input, so the attempt counts as a wrong
                                // password.
                                val pass = try {
                                    authManager.getCredentials().second
                                } catch (e: Exception) { null }

                                if (pass != password.value)
                                    run {
                                        // Clears the field so the user retypes the password from
                                        // scratch.
                                        password.value = ""
                                        context.runOnUiThread {
                                            Toast.makeText(context, "Неверный пароль", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                else {
                                    // On a match, the PIN is removed and lockScreen is called on
                                    // the pin manager; then focus and the keyboard are released
                                    // before dismissal.
                                    val manager = PinLockManager.getInstance(context)
                                    manager.removePin()
                                    manager.lockScreen()
                                    keyboard?.hide()
                                    focusManager.clearFocus(true)
                                    onDismiss()
                                }
                            }
                        }
                    })
            }
        }
    }
}
