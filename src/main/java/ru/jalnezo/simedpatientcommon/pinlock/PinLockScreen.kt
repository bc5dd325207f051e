/*
 * Collects digits in local state and passes the code to onConfirmPin once it reaches pinLength
 * digits. The code is then cleared whatever the result. A false result shows an error whose text
 * depends on whether the mode is ConfirmPin. The biometric icon and the forgot-pin button appear
 * only in UnlockPin mode, and the icon also needs isBiometricEnabled.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Экран ввода пин-кода: заголовок режима, точки введённых цифр, клавиатура.
 * Набранный код целиком передаётся в [onConfirmPin]; false - код неверен (или не совпал).
 */
@Composable
fun PinLockScreen(
    mode: PinLockMode,
    pinLength: Int,
    onConfirmPin: (String) -> Boolean,
    isBiometricEnabled: Boolean,
    onBiometricClicked: () -> Unit
) {
    // Kept with remember, not rememberSaveable, so a configuration change empties it.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var showForgotPin by remember { mutableStateOf(false) }

    // The dialog closes by resetting the flag in its callback.
    if (showForgotPin) ForgotPinDialog { showForgotPin = false }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()
        // pinLength is filled into the mode's title format string.
        Text(mode.title.format(pinLength), fontSize = 18.sp, textAlign = TextAlign.Center)
        PinView(pin, pinLength)
        // Always composed, with an empty string when there is no error.
        PrimaryTextError(error ?: "", align = TextAlign.Center)
        PinKeyboard(
            onPress = { digit ->
                if (pin.length < pinLength) {
                    pin += digit
                    // Typing a digit clears the previous error.
                    error = null
                    if (pin.length == pinLength) {
                        val enteredMode = mode
                        if (!onConfirmPin(pin)) {
                            // ConfirmPin gets the mismatch text, and every other mode gets the
                            // wrong-pin text.
                            error = if (enteredMode == PinLockMode.ConfirmPin) "Пин-коды не совпадают" else "Неверный пин-код"
                        }
                        // Cleared after success and failure alike; e.g. with pinLength 4, the
                        // fourth digit runs the check and leaves pin empty for the next try.
                        pin = ""
                    }
                }
            },
            onEdit = { pin = pin.dropLast(1) },
            leftContent = if (isBiometricEnabled && mode == PinLockMode.UnlockPin) {
                {
                    Image(
                        painter = painterResource(R.drawable.ic_fp_40px), contentDescription = null,
                        modifier = Modifier.size(40.dp).clickable(onClick = onBiometricClicked)
                    )
                }
            } else null
        )
        if (mode == PinLockMode.UnlockPin) {
            TextButton(onClick = { showForgotPin = true }) {
                Text(text = "Забыли пароль?", fontSize = 16.sp, fontWeight = FontWeight.Normal)
            }
        } else Spacer(Modifier.height(48.dp))
    }
}
