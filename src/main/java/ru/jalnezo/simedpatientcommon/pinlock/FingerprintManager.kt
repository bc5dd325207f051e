/*
 * Wraps an AndroidX BiometricPrompt bound to the given activity and allows only strong biometrics.
 * The prompt and its single AuthenticationCallback are built once in init. authenticate stores the
 * caller's callback and shows the prompt. Each callback event is forwarded to whichever callback
 * was stored last. isAvailable is computed once at construction, so later enrolment changes are
 * not reflected.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class FingerprintManager(context: Context) {
    private val biometricManager: BiometricManager = BiometricManager.from(context)
    /**
     * Holds the latest caller callback and is replaced on each authenticate call, so an earlier
     * caller stops receiving results.
     */
    private val biometricAuthCallback = mutableStateOf<((success: Boolean, er: String?) -> Unit)?>(null)
    private val biometricPrompt: BiometricPrompt

    val isAvailable: Boolean = biometricManager.canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    init {
        val mainExecutor = ContextCompat.getMainExecutor(context)

        // The context must be a FragmentActivity, otherwise the cast throws during construction.
        biometricPrompt = BiometricPrompt(
            context as FragmentActivity,
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Errors, including the user pressing the negative button, report false with
                    // the system error text.
                    biometricAuthCallback.value?.invoke(false, errString.toString())
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    biometricAuthCallback.value?.invoke(true, null)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // A rejected finger reports false with a fixed retry message while the prompt
                    // stays open, so this can fire several times before a success or error.
                    biometricAuthCallback.value?.invoke(false, "Отпечаток не принят. Попробуйте снова.")
                }
            }
        )
    }

    fun authenticate(callback: (success: Boolean, msg: String?) -> Unit) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Биометрическая аутентификация")
            .setDescription("Используйте отпечаток пальца для входа")
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()

        biometricAuthCallback.value = callback
        biometricPrompt.authenticate(promptInfo)
    }
}
