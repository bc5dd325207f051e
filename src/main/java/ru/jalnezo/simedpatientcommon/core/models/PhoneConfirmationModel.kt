/*
 * Runs request-then-confirm code exchanges with the server for several actions through two shared
 * helpers. request clears the previous attempt, calls the server, publishes any code it returns,
 * then counts requestBlockedSecs down from 60 once a second. confirm sends the entered code and
 * sets either isSuccess or codeError. errorText takes the server's message from a failed HTTP
 * response. Phone, password and the confirmation flags persist across calls until resetAll.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.constants.PhoneValidationMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import java.util.UUID

/**
 * Подтверждение действий кодом, отправленным на телефон (СМС или звонок) или на e-mail:
 * регистрация телефона, сброс пароля, подписание документа, удаление профиля, e-mail.
 * Телефон хранится без кода страны (10 цифр).
 */
class PhoneConfirmationModel(application: Application) : BaseViewModel(application) {
    /**
     * Number of seconds a repeat request stays blocked after a successful one.
     */
    private val REQUEST_BLOCK_SECS = 60

    private val _phone = MutableStateFlow<String?>(null)
    private val _password = MutableStateFlow<String?>(null)
    private val _code = MutableStateFlow<String?>(null)
    private val _codeError = MutableStateFlow<String?>(null)
    private val _isSuccess = MutableStateFlow(false)
    private val _isPhoneConfirmed = MutableStateFlow(false)
    private val _isPasswordSent = MutableStateFlow(false)
    /**
     * Counts down from 60 to 0 after each successful request; 0 means a new code may be requested.
     */
    private val _requestBlockedSecs = MutableStateFlow(0)

    val phone: StateFlow<String?> = _phone.asStateFlow()
    val password: StateFlow<String?> = _password.asStateFlow()
    /** Код, который сервер вернул сам (тестовый режим), или подтверждённый код подписания; null - код отправлен только на телефон. */
    val code: StateFlow<String?> = _code.asStateFlow()
    val codeError: StateFlow<String?> = _codeError.asStateFlow()
    val isSuccess: StateFlow<Boolean> = _isSuccess.asStateFlow()
    val isPhoneConfirmed: StateFlow<Boolean> = _isPhoneConfirmed.asStateFlow()
    val isPasswordSent: StateFlow<Boolean> = _isPasswordSent.asStateFlow()
    val requestBlockedSecs: StateFlow<Int> = _requestBlockedSecs.asStateFlow()

    fun setPhone(phone: String?) {
        _phone.value = phone
    }

    /** Код приходит СМС (true) или звонком (false), по настройке PhoneValidationMode. */
    fun isSMSMode(): Boolean =
        SettingsManager.getIntOption(getApplication(), SettingType.PhoneValidationMode, PhoneValidationMode.SMS.mode) != PhoneValidationMode.Call.mode

    /**
     * Empty when there is no default clinic or it has no domain.
     */
    private val medorgDomain: String
        get() = ClinicRepository.getInstance(getApplication()).defaultClinic.value?.userDomain.orEmpty()

    fun requestRegisterPhone(phone: String) = request {
        // Stored before the call, so the number is kept even if the request fails.
        _phone.value = phone
        // A fresh random UUID is sent with every request.
        val response = service.registerPhoneRequest(PhoneConfirmationRequest(medorgId, phone, UUID.randomUUID().toString()))
        response.success to response.code
    }

    fun confirmRegisterPhone(phone: String, code: String) = confirm {
        // Success here rests only on the call not throwing; an HTTP error ends up in the catch
        // inside confirm.
        val response = service.registerPhoneConfirm(CodeConfirmationRequest(medorgId, code, phone, medorgDomain))
        _phone.value = phone
        // password_test from the response is published through password.
        _password.value = response.password_test
        _isPhoneConfirmed.value = true
        true
    }

    fun requestResetPassword(phone: String) = request {
        val response = service.resetPasswordRequest(ForgotPasswordRequest(medorgId, phone, UUID.randomUUID().toString()))
        response.success to response.code
    }

    fun confirmResetPassword(phone: String, code: String) = confirm {
        val response = service.resetPasswordConfirm(ConfirmForgotPasswordRequest(medorgId, phone, code, medorgDomain))
        // Password and isPasswordSent change only when the server reports success; otherwise
        // confirm shows the wrong-code text.
        if (response.success) {
            _password.value = response.password
            _isPasswordSent.value = true
        }
        response.success
    }

    fun requestSignDocument() = request {
        // Uses the main user's phone, not the phone flow.
        val response = service.requestSignDocumentConfirmationCode(SignDocumentRequest(medorgId, mainUserPhone, UUID.randomUUID().toString()))
        response.success to response.code
    }

    fun confirmSignDocument(code: String) = confirm {
        // An accepted code is kept in code; a rejected one leaves code unchanged.
        service.sendSignDocumentConfirmationCode(SignDocumentConfirmationRequest(medorgId, mainUserPhone, code)).success.also { if (it) _code.value = code }
    }

    fun requestDeleteProfile() = request {
        val response = service.deleteUserRequest(DeleteUserRequest(medorgId, mainUserPhone, mainUserBarcode))
        response.success to response.code
    }

    fun confirmDeleteProfile(code: String) = confirm {
        // The response is not read, so any call that completes counts as success.
        service.deleteUserConfirm(ConfirmDeleteUserRequest(medorgId, mainUserPhone, mainUserBarcode, code))
        true
    }

    fun confirmEmail(email: String, code: String, userId: Int) = confirm {
        // The barcode is looked up for userId, while the phone is always the main user's.
        service.confirmEmail(ConfirmEmailRequest(medorgId, getUserBarcode(userId), mainUserPhone, email, code)).Success
    }

    fun clearError() {
        _codeError.value = null
    }

    /** Сбросить состояние одного подтверждения. */
    fun reset() {
        // Clears one attempt only; phone, password, the flags and the countdown are kept.
        _code.value = null
        _codeError.value = null
        _isSuccess.value = false
    }

    /** Сбросить всё, кроме телефона, если [keepPhone]. */
    @JvmOverloads
    fun resetAll(keepPhone: Boolean = false) {
        reset()
        // With keepPhone true, the number entered earlier survives the reset.
        if (!keepPhone) _phone.value = null
        _password.value = null
        _isPhoneConfirmed.value = false
        _isPasswordSent.value = false
    }

    /** Запрос кода: блок возвращает (успех, код от сервера); после успеха повторный запрос блокируется на время. */
    private fun request(block: suspend () -> Pair<Boolean, String?>) {
        // Each request starts from a clean attempt, dropping the earlier code, error and success.
        reset()
        scope.launch {
            try {
                val (success, code) = block()
                // A refusal without an exception shows the generic text and starts no countdown.
                if (!success) {
                    _codeError.value = "Не удалось отправить код подтверждения"
                    return@launch
                }
                _code.value = code
                _requestBlockedSecs.value = REQUEST_BLOCK_SECS
                // Runs in the same coroutine after a success, stepping 60, 59 and so on down to 0,
                // about one second per step.
                while (_requestBlockedSecs.value > 0) {
                    delay(1000)
                    _requestBlockedSecs.value -= 1
                }
            } catch (ex: Exception) {
                _codeError.value = errorText(ex, "Не удалось отправить код подтверждения")
            }
        }
    }

    /** Проверка кода: блок возвращает успех. */
    private fun confirm(block: suspend () -> Boolean) {
        // isSuccess is not cleared here, so a success stays true until reset or the next request.
        _codeError.value = null
        scope.launch {
            try {
                if (block()) _isSuccess.value = true
                else _codeError.value = "Неверный код подтверждения"
            } catch (ex: Exception) {
                _codeError.value = errorText(ex, "Неверный код подтверждения")
            }
        }
    }

    /** Текст ошибки сервера (поле message/Message ответа) или [default]. */
    private fun errorText(ex: Exception, default: String): String {
        // Any failure other than an HTTP error, such as a lost connection, gets the connection
        // text, and default is not used.
        if (ex !is HttpException) return "Ошибка. Проверьте подключение к интернету"
        val body = ex.response()?.errorBody()?.string().orEmpty()
        // A missing or non-JSON body makes JSONObject throw, which runCatching turns into null, so
        // default is returned.
        val json = runCatching { JSONObject(body) }.getOrNull()
        // optString gives "" for a missing key, so empty values fall through: {"Message":"Code
        // expired"} yields "Code expired", and {} yields default.
        return json?.optString("message")?.takeIf { it.isNotEmpty() }
            ?: json?.optString("Message")?.takeIf { it.isNotEmpty() }
            ?: default
    }
}
