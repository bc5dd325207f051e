/*
 * Holds the state of a tax certificate request form (payer, patient, their identity documents,
 * payer INN, year and email) and exposes each piece as a read-only StateFlow. Setters write these
 * values, and most of them recompute whether the local database already has an active request for
 * the same patient, year and payer. requestCertificate validates the form and may stop to ask for
 * an identity document. Otherwise it sends the request in a coroutine, registers the action,
 * stores a TaxCertificate and publishes the outcome through status and isSending. A broadcast
 * receiver, registered in registerReceivers, reloads both identity documents when a document
 * result arrives.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTaxationRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.toTaxationPerson
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class TaxationRequestViewModel(application: Application) : BaseViewModel(application) {
    private val actionsService = ActionsService.getInstance()

    private val _payer = MutableStateFlow(db.currentUser)
    private val _payerInn = MutableStateFlow(_payer.value?.Inn ?: "")
    private val _payerDoc = MutableStateFlow(getIdentityDoc(_payer.value))
    private val _patient = MutableStateFlow(db.currentUser)
    private val _patientDoc = MutableStateFlow(getIdentityDoc(_patient.value))
    private val _year = MutableStateFlow("")
    private val _email = MutableStateFlow("")

    private val _status = MutableStateFlow<ActionStatus?>(null)
    private val _isSending = MutableStateFlow(false)

    /**
     * Holds the PatientId whose identity document must be entered before sending;
     * requestCertificate sets it, and reset and hideSetIdDocDialog clear it to 0.
     */
    private val _setIdForUser = MutableStateFlow(0)
    /**
     * Shows whether the missing document belongs to the payer (true) or the patient (false); it is
     * only meaningful together with setIdForUser.
     */
    private val _setIdForPayer = MutableStateFlow(false)
    private val _continueRequest = MutableStateFlow(false)
    private val _hasActiveRequest = MutableStateFlow(false)

    private val _requestError = MutableStateFlow<String?>(null)

    val payer = _payer.asStateFlow()
    val payerInn = _payerInn.asStateFlow()
    val payerDoc = _payerDoc.asStateFlow()
    val patient = _patient.asStateFlow()
    val patientDoc = _patientDoc.asStateFlow()
    val year = _year.asStateFlow()
    val email = _email.asStateFlow()

    val requestError = _requestError.asStateFlow()

    val setIdForUser = _setIdForUser.asStateFlow()
    val setIdForPayer = _setIdForPayer.asStateFlow()
    val isContinueRequest = _continueRequest.asStateFlow()
    val hasActiveRequest = _hasActiveRequest.asStateFlow()

    val isSending = _isSending.asStateFlow()
    val status = _status.asStateFlow()

    /**
     * Takes the first element of the stored document pair and returns null for a null user.
     */
    private fun getIdentityDoc(user: UserDataModel?): IdentityDocument? {
        if (user == null) return null
        return db.getUserIdentityDocument(user.PatientId)?.first
    }

    override fun registerReceivers() {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            identityDocResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun unregisterReceivers() {
        // Exceptions are swallowed, so unregistering a receiver that was never registered does not
        // crash.
        try {
            getApplication<Application>().unregisterReceiver(identityDocResultReceiver)
        } catch(_: Exception) {}
    }

    /**
     * Email and INN are overwritten from the new user, or emptied for null. A null user returns
     * early, leaving payerDoc and hasActiveRequest unchanged. Without exists=true, the previous
     * payer's document stays in payerDoc.
     */
    fun setPayer(user: UserDataModel?, exists: Boolean = false) {
        _payer.value = user
        _email.value = user?.Email ?: ""
        _payerInn.value = user?.Inn ?: ""
        user ?: return

        if(exists)
            _payerDoc.value = db.getUserIdentityDocument(user.PatientId)?.first

        checkHasActiveRequest()
    }

    fun setPayerDoc(doc: IdentityDocument?) {
        _payerDoc.value = doc
    }

    fun setPayerInn(value: String) {
        _payerInn.value = value
    }

    /**
     * A null patient returns early and keeps the previous patientDoc and active-request flag.
     */
    fun setPatient(user: UserDataModel?) {
        _patient.value = user
        user ?: return

        _patientDoc.value = db.getUserIdentityDocument(user.PatientId)?.first

        checkHasActiveRequest()
    }

    fun setYear(value: String) {
        _year.value = value
        checkHasActiveRequest()
    }

    fun setEmail(value: String) {
        // Input longer than 128 characters is truncated, not rejected.
        _email.value = value.take(128)
    }

    fun hideSetIdDocDialog() {
        _setIdForUser.value = 0
    }

    fun setContinueRequestCertificate(on: Boolean) {
        _continueRequest.value = on
    }

    /**
     * Makes the current user both patient and payer, sharing one document. A defaultYear of 0 or
     * less leaves the year empty, so the active-request check yields false; reset(2023) sets year
     * to "2023".
     */
    fun reset(defaultYear: Int = 0) {
        val user = db.getCurrentUser()
        val doc = getIdentityDoc(user)

        _patient.value = user
        _patientDoc.value = doc
        _payer.value = user
        _payerDoc.value = doc
        _payerInn.value = user.Inn ?: ""
        _year.value = if(defaultYear > 0) defaultYear.toString() else ""
        _setIdForUser.value = 0
        _status.value = null
        _requestError.value = null

        checkHasActiveRequest()
    }

    fun resetError() {
        _requestError.value = null
    }

    /**
     * Returns false only when validation fails, with the message in requestError. Returns true
     * both when a document dialog is requested and when sending starts; the send result arrives
     * later through status.
     */
    fun requestCertificate(): Boolean {
        _requestError.value = null

        val payer = _payer.value
        if(payer == null) {
            _requestError.value = "не указан плательщик"
            return false
        }

        val patient = _patient.value
        if(patient == null) {
            _requestError.value = "не указан пациент"
            return false
        }

        var taxYear = -1
        // toInt throws on "" or "20x3", which is reported as an invalid year.
        try {
            taxYear = _year.value.toInt()
        } catch (_: Exception) {
            _requestError.value = "указан некорректный год"
            return false
        }

        val email = _email.value

        _continueRequest.value = false

        // A payer with PatientId 0 or less counts as Success. For such a payer, only a missing
        // payerDoc combined with an empty INN can trigger the payer dialog.
        val payerDocStatus: ActionStatus? = if (payer.PatientId > 0)
            db.getUserIdentityDocumentStatus(payer.PatientId)?.first
        else
            ActionStatus.Success
        val patientDocStatus = db.getUserIdentityDocumentStatus(patient.PatientId)?.first

        // A non-empty INN lets the request proceed without a valid payer document. The payer is
        // checked before the patient, so each call raises at most one document request.
        if ((_payerDoc.value == null || payerDocStatus != ActionStatus.Success) &&
            _payerInn.value.isEmpty()
        ) {
            _setIdForPayer.value = true
            _setIdForUser.value = payer.PatientId
            return true
        }

        if (_patientDoc.value == null || patientDocStatus != ActionStatus.Success) {
            _setIdForPayer.value = false
            _setIdForUser.value = patient.PatientId
            return true
        }

        // Set before launching so the UI sees the send in progress; the finally block clears it
        // whether the send succeeds or fails.
        _isSending.value = true

        scope.launch {
            try {
                val started = System.currentTimeMillis()

                val payerBarcode = if(payer.PatientId > 0)
                    getUserBarcode(payer.PatientId)
                else
                    null

                val patientBarcode = getUserBarcode(patient.PatientId)
                // A family role is sent only when payer and patient are different people, taken
                // from the patient's Role.
                val childRole = if(payer.PatientId != patient.PatientId)
                    FamilyRole.fromInt(patient.Role)?.text
                else
                    null

                val mainUserBarcode = mainUserBarcode

                // Only the payer carries the INN; the patient is built without one.
                val payerRequest = payer.toTaxationPerson(
                    payerBarcode,
                    _payerDoc.value?.toRequest(),
                    _payerInn.value)
                val patientRequest = patient.toTaxationPerson(
                    patientBarcode,
                    _patientDoc.value?.toRequest())

                // A blank email is sent as null.
                val request = GetTaxationRequest(
                    medorgId,
                    mainUserBarcode,
                    mainUserPhone,
                    payerRequest,
                    patientRequest,
                    taxYear,
                    childRole,
                    email.ifBlank { null }
                )

                val response = service.getTaxation(request)

                // Registers the response GUID under the main user's barcode, so ActionsService can
                // follow the request as a get_taxation_request action.
                actionsService.registerAction(
                    response.getActionGUID(),
                    mainUserBarcode,
                    PatientActionType.get_taxation_request
                )

                // The certificate starts in Sent status with a timestamp in seconds; the order
                // type is derived from the tax year.
                val cert = TaxCertificate(
                    guid = response.getActionGUID(),
                    userId = patient.PatientId,
                    year = taxYear,
                    orderType = TaxationOrderType.getByYear(taxYear),
                    status = ActionStatus.Sent,
                    payerFIO = payer.FIO(),
                    payerBirthdate = payer.getBirthdateString(),
                    timestamp = Date().time / 1000,
                )
                db.addTaxation(cert)

                // the request takes at least 750 ms in total
                val elapsed = System.currentTimeMillis() - started
                // For example, if the work took 300 ms, the coroutine waits another 450 ms before
                // reporting Success.
                if (elapsed < 750L)
                    delay(750L - elapsed)

                _status.value = ActionStatus.Success
            } catch (ex: Exception) {
                // Any failure in the network call, action registration or database write becomes
                // ActionStatus.Error. Only the exception message is logged.
                Log.e("Taxation", "Unable to create taxation request: ${ex.message}")
                _status.value = ActionStatus.Error
            } finally {
                _isSending.value = false
            }
        }

        return true
    }

    /**
     * Saves the edited INN only for a payer with a positive PatientId. Database failures are
     * logged and otherwise ignored.
     */
    fun updatePayerInn() {
        val payer = _payer.value
        val payerId = payer?.PatientId ?: 0
        if(payerId <= 0) return

        try {
            db.setUserInn(payerId, _payerInn.value)
        } catch (ex: Exception) {
            Log.e("TaxRequest", "Failed to update user inn: ${ex.message}")
        }
    }

    /**
     * A request counts as active when it matches the patient id, the numeric year, the payer's FIO
     * and the payer's birthdate string.
     */
    private fun checkHasActiveRequest() {
        val patient = _patient.value
        val payer = _payer.value

        _hasActiveRequest.value = when {
            // An empty or non-numeric year, or a missing patient or payer, means no active request.
            patient == null || payer == null || _year.value.toIntOrNull() == null -> false
            else -> db.hasActiveTaxationRequest(
                patient.PatientId,
                _year.value.toInt(),
                payer.FIO(),
                payer.getBirthdateString()
            )
        }
    }

    /**
     * Ignores the intent's contents and rereads both documents from the database. The payer
     * document is reread only for a positive PatientId. Any exception leaves the previous
     * documents in place.
     */
    private val identityDocResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            try {
                if (_payer.value != null && _payer.value!!.PatientId > 0)
                    _payerDoc.value = db.getUserIdentityDocument(_payer.value!!.PatientId).first
                if (_patient.value != null)
                    _patientDoc.value = db.getUserIdentityDocument(_patient.value!!.PatientId).first
            } catch (_: Exception) {
            }
        }
    }
}
