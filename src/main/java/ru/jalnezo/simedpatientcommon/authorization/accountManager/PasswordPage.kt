/*
 * Shows the password step of phone-based sign-in: it reads the phone and any stored password from
 * a view model shared across the activity, and exchanges them for an access token. On success it
 * stores the token, passes token, user name, password and phone to onSuccess, and clears the
 * shared model when the page leaves composition. Password reset goes through a confirmation dialog
 * and then a phone-confirmation dialog, and an optional logout action is shown only when onLogout
 * is supplied.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun PasswordPage(
    onSuccess: (Map<String, String?>) -> Unit,
    onNavigateBack: () -> Unit,
    onLogout: (() -> Unit)? = null
) {
    // The cast needs the host to be a ComponentActivity. Passing it to viewModel scopes the model
    // to the activity, so other screens hosted by that activity see the same phone and password.
    val context = LocalActivity.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    val model = viewModel<PhoneConfirmationModel>(context)
    val validPhoneValue by model.phone.collectAsState()
    val passwordValue by model.password.collectAsState()

    // This is keyed on passwordValue, so any new password emitted by the model replaces what the
    // user typed. A null password becomes an empty field.
    var textPassword by remember(passwordValue) { mutableStateOf(passwordValue ?: "") }

    var showDialogResetPassword by remember { mutableStateOf(false) }
    var isOperationAuthProgress by remember { mutableStateOf(false) }
    var isLoginSuccess by remember { mutableStateOf(false) }
    var showDialogConfirmationPhone by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    val focusRequester = remember { FocusRequester() }
    BackHandler(false) {
        model.resetAll(true)
        onNavigateBack.invoke()
    }

    // This collects for the whole time the page is composed. Each true emission shows the SMS
    // toast, and false is ignored.
    LaunchedEffect(Unit) {
        model.isPasswordSent.collectLatest {
            it.let { sent ->
                if (sent) {
                    context.runOnUiThread {
                        Toast.makeText(context, "Пароль отправлен в СМС", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
    // Waits 250 ms before focusing the field, and only when the model holds no password.
    LaunchedEffect(Unit) {
        delay(250)
        if (passwordValue.isNullOrEmpty()) {
            focusRequester.requestFocus()
        }
    }
    // isLoginSuccess is read when the page is disposed. The model is cleared only after a
    // successful login, so leaving any other way keeps the phone and password for the next visit.
    DisposableEffect(Unit) {
        onDispose {
            if (isLoginSuccess) model.resetAll()
        }
    }

    if (showDialogResetPassword) {
        // The phone is shown with a fixed +7 prefix. trimIndent drops the blank first and last
        // lines and the shared leading spaces before the text is shown.
        val message =
            "\n                Для подтверждения сброса пароля на телефон +7$validPhoneValue будет отправлен СМС код.\n                После сброса пароля для работы приложения на других устройствах потребуется ввести новый пароль.\n                Вы уверены, что хотите сбросить пароль?\n            "
        // Accepting closes this dialog and opens the phone-confirmation dialog in the same step,
        // so only one of the two is visible at a time.
        ConfirmationDialog(title = "Сброс пароля",
            message = message.trimIndent(),
            onAccept = {
                showDialogResetPassword = false
                showDialogConfirmationPhone = true
            },
            onDismiss = { showDialogResetPassword = false })
    }

    if (showLogoutDialog) {
        // The first lambda closes the dialog and calls onLogout if it is set. The trailing lambda
        // only closes it.
        LogoutDialog({
            showLogoutDialog = false
            onLogout?.invoke()
        }) { showLogoutDialog = false }
    }

    // This runs in reset-password mode for the same phone, and its close callback just hides it.
    if (showDialogConfirmationPhone) {
        PhoneConfirmDialog({ showDialogConfirmationPhone = false },
            phone = validPhoneValue,
            mode = PhoneConfirmDialogMode.ResetPassword)
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White)
            .statusBarsPadding().padding(top = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()
        Text(
            text = "Введите пароль от Вашей учетной записи.",
            modifier = Modifier.padding(vertical = 20.dp),
            color = colorResource(
                R.color.colorTextSecondary
            ),
            textAlign = TextAlign.Center
        )
        Text(text = "Пароль:", fontWeight = FontWeight.Bold)
        TextEdit(
            value = textPassword,
            onValueChange = { textPassword = it },
            modifier = Modifier.fillMaxWidth().padding(
                start = dimensionResource(R.dimen.page_horizontal_padding),
                top = 5.dp,
                end = dimensionResource(R.dimen.page_horizontal_padding),
                bottom = 20.dp
            ).focusRequester(focusRequester),
            contentPadding = PaddingValues(8.dp, vertical = 7.dp),
            textAlign = TextAlign.Center
        )
        // The button stays disabled while a request is running and after a successful login, which
        // blocks duplicate token requests.
        PrimaryButton(
            "Далее", modifier = Modifier.fillMaxWidth().padding(
                horizontal = dimensionResource(R.dimen.page_horizontal_padding)
            ), enabled = !isOperationAuthProgress && !isLoginSuccess
        ) {
            // A blank or whitespace-only password shows a toast and sends no request.
            if (textPassword.isBlank()) {
                context.runOnUiThread {
                    Toast.makeText(context, "Не задан пароль", Toast.LENGTH_LONG).show()
                }
                return@PrimaryButton
            }
            // A null or empty phone returns without any message, and the progress flag is never
            // set.
            validPhoneValue?.let { phone ->
                if (phone.isEmpty()) return@PrimaryButton
                isOperationAuthProgress = true

                // Login is the phone number, followed by "@prefix" when a prefix is set
                val phoneLogin =
                    phone + TokenPhonePrefixPreferences(context).setPhonePrefix()
                        .takeIf { it.isNotEmpty() }?.let { "@$it" }.orEmpty()
                // The login built above gives 9001234567@abc for phone 9001234567 with prefix abc,
                // and plain 9001234567 when the prefix is empty. The password is copied here so
                // edits made while the request runs do not affect it.
                val password = textPassword
                coroutineScope.launch {
                    try {
                        val authService = ApiClient.getService(context)
                        val token =
                            authService.getTokenAsync(password = password, username = phoneLogin)
                        // A reply that carries a non-empty error field counts as a failure. It
                        // goes to the generic catch below, so the toast reads "Ошибка. " followed
                        // by that error text.
                        if (token.error.orEmpty().isNotEmpty()) throw Exception(token.error)
                        // These keys are what onSuccess receives. The password and phone are the
                        // local values, while token and userName come from the response.
                        val authRes = mapOf<String, String?>(
                            "token" to token.access_token,
                            "username" to token.userName,
                            "password" to password,
                            "phone" to phone
                        )
                        // The flag is set before onSuccess, so if onSuccess navigates away and
                        // disposes the page, the dispose handler sees true and clears the model.
                        isLoginSuccess = true
                        ApplicationDataManager.getInstance(context).authManager.setToken(token.access_token)
                        onSuccess.invoke(authRes)
                    } catch (err: HttpException) {
                        // HTTP 400 is reported as a wrong login or password, and any other status
                        // as a connection problem. Failures that are not HttpException fall
                        // through to the next catch.
                        val errorText = when (err.code()) {
                            400 -> "Ошибка. Неверный логин или пароль."
                            else -> "Ошибка. Проверьте подключение к интернету"
                        }
                        Toast.makeText(context, errorText, Toast.LENGTH_LONG).show()
                    } catch (err: Exception) {
                        context.runOnUiThread {
                            Toast.makeText(context, "Ошибка. ${err.message}", Toast.LENGTH_LONG)
                                .show()
                        }
                        // Resetting the flag lets the user retry if setToken or onSuccess throws
                        // after the flag was set.
                        isLoginSuccess = false
                    } finally {
                        // This always clears the progress flag. After a success the button still
                        // stays disabled because isLoginSuccess remains true.
                        isOperationAuthProgress = false
                    }
                }
            }
        }

        Spacer(Modifier.height(15.dp))
        // Turning off the minimum interactive size lets the reset button take only the size of its
        // text, without extra touch padding.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            TextButton(
                onClick = { showDialogResetPassword = true },
                colors = ButtonDefaults.textButtonColors(
                    colorResource(R.color.colorWhite),
                    colorResource(R.color.colorTextThird)
                )
            ) {
                Text("Сбросить пароль")
            }
        }
        // The logout section exists only when a callback is given. The weighted spacer takes the
        // remaining height of the Column and pushes the button toward the bottom.
        if (onLogout != null) {
            Spacer(Modifier.weight(0.9f))
            // run only builds the colors: a white container with primary-colored content.
            val buttonColors = run<ButtonColors> {
                ButtonDefaults.textButtonColors(
                    colorResource(R.color.colorWhite),
                    colorResource(R.color.colorPrimary)
                )
            }
            // navigationBarsPadding keeps the button above the system navigation bar.
            TextButton(
                onClick = { showLogoutDialog = true },
                modifier = Modifier.padding(bottom = 10.dp).navigationBarsPadding(),
                colors = buttonColors
            ) { Text("Выйти") }
        }
    }
}
