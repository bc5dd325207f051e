/*
 * Loads a patient's email address through the client-card request and submits a new address,
 * exposing progress, errors and results as read-only state flows for a UI to observe. getUserEmail
 * and sendEmail each set their busy flag synchronously, then launch a coroutine on the inherited
 * scope whose finally block clears that flag. Both write to the local database through db: the
 * server's address is saved with true and a null last argument only when the user has none, while
 * a sent address is saved with false and a deadline. reset and resetErrors return the flags to
 * their idle values.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import android.util.Patterns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendEmailRequest
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class UserEmailViewModel(application: Application) :
    BaseViewModel(application) {
    /**
     * Added to the current Unix time in seconds when a sent address is saved; for example, a time
     * of 1,000,000 s gives 1,000,600.
     */
    private val EXPIRATION_TIMEOUT_S: Long = 600 // 600 seconds = 10 minutes

    private val _isEmailValid = MutableStateFlow(true)
    private val _isLoading = MutableStateFlow(false)
    private val _isError = MutableStateFlow(false)
    private val _isSendSuccess = MutableStateFlow(false)
    private val _isSending = MutableStateFlow(false)
    private val _emailSendError = MutableStateFlow<String?>(null)
    private val _email = MutableStateFlow<String?>(null)

    val email: StateFlow<String?> = _email.asStateFlow()
    val isEmailValid: StateFlow<Boolean> = _isEmailValid.asStateFlow()
    val emailSendError: StateFlow<String?> = _emailSendError.asStateFlow()
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()
    val isSendSuccess: StateFlow<Boolean> = _isSendSuccess.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val isError: StateFlow<Boolean> = _isError.asStateFlow()

    /**
     * On any exception, email is cleared to null and isError is set. isLoading is cleared on every
     * path.
     */
    fun getUserEmail(user: UserDataModel) {
        _isLoading.value = true

        scope.launch {
            try {
                val response = service.getClientCardInfo(
                    GetClientCardInfoRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        mainUserPhone
                    )
                )

                _isError.value = false
                _email.value = response.email

                // Store the server email if the user has none saved yet
                if (user.Email == null && response.email != null) {
                    db.setUserEmail(
                        user.PatientId,
                        response.email,
                        true,
                        null
                    )
                }
            } catch (ex: Exception) {
                _isError.value = true
                _email.value = null
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Returns false synchronously only when validation fails, and then launches nothing. A true
     * result means a request was started, not that it succeeded; the outcome arrives later through
     * isSendSuccess or emailSendError.
     */
    fun sendEmail(user: UserDataModel, email: String?): Boolean {
        val validationResult = validateEmail(email)
        _isEmailValid.value = validationResult

        if (!validationResult) {
            return false
        }

        _isSending.value = true
        // Clearing the earlier success keeps a previous result from showing while this request
        // runs.
        _isSendSuccess.value = false

        scope.launch {
            try {
                // The email!! assertion holds here because validateEmail has already rejected
                // null.
                val response = service.sendEmail(
                    SendEmailRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        mainUserPhone,
                        email!!
                    )
                )

                if (response.Success) {
                    _isSendSuccess.value = true

                    db.setUserEmail(
                        user.PatientId,
                        email,
                        false,
                        (System.currentTimeMillis()) / 1000 + EXPIRATION_TIMEOUT_S
                    )
                } else {
                    // A server rejection and a thrown exception are both reported as isEmailValid
                    // false plus a message, so one resetErrors call clears either case.
                    _isEmailValid.value = false
                    _emailSendError.value =
                        "Сервер отклонил запрос на отправку адреса электронной почты."
                }
            } catch (ex: Exception) {
                _isEmailValid.value = false
                _emailSendError.value = "Не удалось отправить запрос. Повторите попытку позднее."
            } finally {
                _isSending.value = false
            }
        }
        return true
    }

    fun setEmailConfirmed(user: UserDataModel) {
        // This runs on the caller's thread, and a failure is only logged; no state flow reports
        // it.
        try {
            db.setUserEmailConfirmed(user.PatientId, true)
        } catch (ex: Exception) {
            Log.e("UserEmailViewModel", "Failed to update user email: $ex")
        }
    }

    fun resetErrors() {
        _isEmailValid.value = true
        _emailSendError.value = null
    }

    /**
     * Leaves email and isError untouched.
     */
    fun reset() {
        _isSendSuccess.value = false
        _isSending.value = false
        _isLoading.value = false

        resetErrors()
    }

    /**
     * Null and empty input are rejected before the Android EMAIL_ADDRESS pattern, which must match
     * the whole string.
     */
    private fun validateEmail(email: String?): Boolean {
        return if (email.isNullOrEmpty()) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }
}
