/*
 * Loads a patient's agreement on personal data processing from the server and exposes either the
 * document or an error text as state flows. requestPersonalAgreement clears both flows. It then
 * launches a request built from medorgId and the user's surname, name, patronymic, birthdate and
 * sex string. A response fills text, while any exception sets a fixed user-facing message and logs
 * the exception, leaving text null.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class PersonalAgreementModel(application: Application) : BaseViewModel(application) {
    private val TAG = "PersonalAgreementModel"

    private val _text = MutableStateFlow<DocumentData?>(null)
    private val _error = MutableStateFlow<String?>(null)

    val text: StateFlow<DocumentData?> = _text.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    fun requestPersonalAgreement(user: UserDataModel) {
        // Both flows are reset so observers never see text or an error from an earlier user while
        // the new request runs; null text with a null error means the request is still pending.
        _text.value = null
        _error.value = null

        scope.launch {
            try {
                _text.value = service.getPersonalAgreement(
                    PersonalAgreementRequest(
                        medorgId,
                        user.Surname,
                        user.Name,
                        user.Patronymic,
                        user.Birthdate,
                        user.sexString
                    )
                ).document
            } catch (ex: Exception) {
                // The message is fixed text rather than the exception's message, so observers
                // always show the same retry-later notice whatever the cause.
                _error.value = "Невозможно загрузить соглашение об обработке персональных данных. Повторите попытку позднее."
                Log.e(TAG, "Failed to get personal agreement: $ex")
            }
        }
    }
}
