/*
 * Runs the registration flow in a Compose view: a PinLock wraps a RegistrationSequence, and two
 * remembered flags connect them. The sequence's openPinCreation callback sets isLocked to true.
 * PinLock's onPinSet callback clears isLocked and sets hasPin, and hasPin is passed to the
 * sequence as showWelcome. When the sequence completes, its trailing callback starts the
 * application's main activity class with this activity's extras and an isWelcomeShown flag, then
 * finishes this activity.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.pinlock.PinLock
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * Активити для регистрации новых аккаунтов пользователей.
 */
class PhoneLoginActivity : AppCompatActivity() {

    companion object {
        const val TOKEN_KEY = "token"
        const val PASSWORD_KEY = "password"
        const val PHONE_KEY = "phone"
        const val USERNAME_KEY = "username"

        //Ключи, которые используются для передачи данных между активити
        const val ARG_AUTH_TOKEN_TYPE = "authTokenType"
        const val ARG_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount"
        const val PARAM_USER_PASSWORD = "password"
        const val ARG_ACCOUNT_TYPE = "accountType"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Переопределяем анимацию исчезновения сплэш-скрина (на версиях от API 34 и выше)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and above, the open transition fades the new window in and plays the
            // splash fade-out animation on the outgoing window; below API 34 the default
            // transition stays.
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                android.R.anim.fade_in,
                R.anim.splash_fade_out,
                -1
            )
        }

        val composeView = ComposeView(this).apply {
            setContent {
                val context = LocalContext.current

                val isLocked = remember { mutableStateOf(false) }
                // hasPin is read from PinLockManager only on first composition; after that, only
                // onPinEntered changes it, so later PIN changes made elsewhere are not picked up
                // here.
                val hasPin = remember { mutableStateOf(PinLockManager.getInstance(context).isPinExists()) }

                // remember keeps one lambda instance across recompositions, so PinLock always
                // receives the same callback object.
                val onPinEntered = remember {
                    {
                        isLocked.value = false
                        hasPin.value = true
                    }
                }

                PinLock(isLocked.value, onPinSet = onPinEntered) {
                    // This callback sets isLocked to true and is passed as openPinCreation;
                    // onPinEntered is what sets it back to false.
                    val onUnlock = remember {
                        { isLocked.value = true }
                    }

                    RegistrationSequence(
                        openPinCreation = onUnlock,
                        showWelcome = hasPin.value
                    ) {
                        // Start the main activity, passing on the extras of this one
                        val simedApplication = application as SimedApplication
                        val mainActivityIntent =
                            Intent(context, simedApplication.mainActivityClass)
                        // Extras are copied only when the launching intent carries a bundle; when
                        // it has none, the main activity gets just the flag below.
                        this@PhoneLoginActivity.intent.extras?.let {
                            mainActivityIntent.putExtras(it)
                        }

                        mainActivityIntent.putExtra("isWelcomeShown", true)

                        startActivity(mainActivityIntent)
                        // Finishing removes this activity from the back stack, so going back from
                        // the main activity does not return to registration.
                        finish()
                    }
                }
            }
        }

        setContentView(composeView)
    }
}
