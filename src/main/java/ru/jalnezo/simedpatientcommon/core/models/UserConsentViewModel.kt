/*
 * Creates, pays for and signs the consent document for a clinic reception. Each of the two create
 * methods picks a print form type from settings and the contract status, builds a request (adding
 * the main user as legal person for minors) and publishes the resulting document, order or error
 * through state flows. getPaymentIntent packs the current record, user, sign code and contract
 * flag into an intent for OrderPaymentActivity. The payment broadcast receiver reads those same
 * keys back and calls signReceptionDocuments, which sends the sign request, records the action and
 * broadcasts the result. The receiver must be registered for signing to follow payment.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

// ViewModel для работы с согласием принятия данных пользователем.
class UserConsentViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "UserConsentViewModel"

    private val actionsModel = ActionsService.getInstance()

    /**
     * Patients younger than this age get the main user's data attached as legal person, both in
     * order requests and as the signer barcode.
     */
    private val legalAge = SettingsManager.getIntOption(application, medorgId, SettingType.MaxAgeForLegalPersonNeeded)
    val useDocSigning = SettingsManager.getBooleanOption(application, medorgId, SettingType.UseEDocumentSigning)
    /**
     * When false, getPrintFormType always returns TovCheck and the contract status is never
     * checked.
     */
    private val useLongContractSigning = SettingsManager.getBooleanOption(application, medorgId, SettingType.UseLongPersonContract)
    val requireScrollToBottom = SettingsManager.getBooleanOption(application, medorgId, SettingType.RequireScrollToBottomContractForSigning)

    private val _orderDocument = MutableStateFlow<DocumentData?>(null)
    private val _orderError = MutableStateFlow<String?>(null)
    private val _orderPayment = MutableStateFlow<Order?>(null)
    private val _orderPrintFormType = MutableStateFlow(OrderPrintFormType.TovCheck)
    /**
     * The current* flows identify the order that is on screen now: they gate repeated create calls
     * and fill the payment intent extras.
     */
    private val _currentUserId = MutableStateFlow<Int?>(null)
    private val _currentRecordGUID = MutableStateFlow<String?>(null)
    private val _currentIdr = MutableStateFlow<Int?>(null)
    /**
     * Stays private; screens set it through setSignCode before getPaymentIntent copies it into the
     * intent.
     */
    private val _signCode = MutableStateFlow<String?>(null)

    val orderDocument: StateFlow<DocumentData?> = _orderDocument.asStateFlow()
    val orderError: StateFlow<String?> = _orderError.asStateFlow()
    val orderPayment: StateFlow<Order?> = _orderPayment.asStateFlow()
    val orderPrintFormType: StateFlow<OrderPrintFormType> = _orderPrintFormType.asStateFlow()
    val currentUserId: StateFlow<Int?> = _currentUserId.asStateFlow()
    val currentRecordGUID: StateFlow<String?> = _currentRecordGUID.asStateFlow()

    override fun registerReceivers() {
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, such as the
        // payment completion action.
        ContextCompat.registerReceiver(
            getApplication(),
            paymentResultReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun unregisterReceivers() {
        // unregisterReceiver throws if the receiver is not registered, so the exception is
        // swallowed and repeated or unpaired calls do not crash.
        try {
            getApplication<Application>().unregisterReceiver(paymentResultReceiver)
        } catch (_: Exception) {
        }
    }

    // Сброс данных ранее созданного заказа
    fun reset() {
        // Clears all order state except the print form type, which the next create call sets
        // again.
        _currentUserId.value = null
        _currentRecordGUID.value = null
        _currentIdr.value = null
        _orderDocument.value = null
        _orderPayment.value = null
        _orderError.value = null
        _signCode.value = null
    }

    fun getSignCode(): String? = _signCode.value
    fun setSignCode(code: String) {
        _signCode.value = code
    }

    // Создание заказа согласия принятия данных пользователя, если ошибка - будет вызвано событие orderError
    fun createReceptionOrder(user: UserDataModel, recordGUID: String, sourceType: Int) {
        // A repeat call for the same record that already has a document does nothing, so the
        // contract is not requested twice.
        if (recordGUID == _currentRecordGUID.value && _orderDocument.value != null) return

        _currentUserId.value = user.PatientId
        _currentRecordGUID.value = recordGUID
        _currentIdr.value = null

        _orderDocument.value = null
        _orderError.value = null
        _signCode.value = null

        // The state is cleared synchronously above, so observers see no stale document while the
        // request runs.
        scope.launch {
            val type = getPrintFormType(user)

            try {
                // A null type means the contract status could not be determined or the identity
                // document is missing; the message ends up in orderError.
                if (type == null) {
                    throw Exception("Не удалось запросить договор. Проверьте соединение с интернетом и повторите попытку.")
                }

                _orderPrintFormType.value = type

                val mainUser = db.getMainUser()
                val request = CreateOrderRequest(
                    medorgId = medorgId,
                    barcode = getUserBarcode(user.PatientId),
                    phone = mainUser.Phone,
                    surname = user.Surname,
                    name = user.Name,
                    patronimic = user.Patronymic,
                    bornDate = user.getBirthdateString(),
                    sex = user.getSexString(),
                    recordGUID = recordGUID,
                    sourceType = sourceType,
                    identityDocument = if (orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                        (db.getUserIdentityDocument(user.PatientId).first as IdentityDocument).toRequest()
                    else null,
                    printFormType = _orderPrintFormType.value.type
                )

                // Example: with legalAge 18, a 15-year-old patient gets the main user as legal
                // person, and the main user's identity document is added only for the contract
                // form.
                if (user.getAge() < legalAge) {
                    request.legalPerson = getMainUserInfo(orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                }

                val result = service.createReceptionOrder(request)

                _orderDocument.value = result.document
                _orderPayment.value = result.order
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                _orderError.value = e.message
            }
        }
    }

    // Создание заказа согласия принятия данных пользователя для интернет-записи, если ошибка - будет вызвано событие orderError
    fun createInternetReceptionOrder(user: UserDataModel, idr: Int) {
        // Repeat calls for the same idr that already have a document return early, as in
        // createReceptionOrder.
        if (idr == _currentIdr.value && _orderDocument.value != null) return

        _currentUserId.value = user.PatientId
        _currentIdr.value = idr
        _currentRecordGUID.value = null

        _orderDocument.value = null
        _orderError.value = null

        scope.launch {
            val type = getPrintFormType(user)

            try {
                if (type == null) {
                    throw Exception("Не удалось запросить договор. Проверьте соединение с интернетом и повторите попытку.")
                }

                _orderPrintFormType.value = type

                val request = IRCreateOrderRequest(
                    medorgId = medorgId,
                    familyName = user.Surname,
                    name = user.Name,
                    patronymic = user.Patronymic,
                    birthdate = user.getBirthdateString(),
                    sex = user.getSexString(),
                    type = orderPrintFormType.value.type,
                    idr = idr
                )

                if (orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract) {
                    request.identityDocument = (db.getUserIdentityDocument(user.PatientId).first as IdentityDocument).toRequest()
                }

                if (user.getAge() < legalAge) {
                    request.legalPerson = getMainUserInfo(orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                }

                val result = service.createWebOrder(request)

                _orderDocument.value = result.document
                _orderPayment.value = result.order
                // Internet orders start without a record GUID; taking it from the result lets
                // getPaymentIntent and later signing refer to the entry.
                _currentRecordGUID.value = result.internetEntryGUID
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                _orderError.value = e.message
            }
        }
    }

    /**
     * Silently does nothing when the record or code is missing, for example when the payment
     * broadcast lacked these extras.
     */
    fun signReceptionDocuments(userId: Int, recordId: String?, code: String?, requestType: Int = 1) {
        if (recordId == null || code == null) return

        // The patients and barcodes are read before launching, on the calling thread.
        val mainUser = db.getMainUser()
        val user = db.ReadPatient(userId)
        val userBarcode = getUserBarcode(userId)

        scope.launch {
            try {
                val result = service.signReceptionDocument(
                    SignReceptionDocumentRequest(
                        medorgId,
                        userBarcode,
                        mainUser.Phone,
                        recordId,
                        requestType,
                        code,
                        if (user.getAge() < legalAge) getUserBarcode(mainUser.PatientId) else userBarcode
                    )
                )

                // The returned action GUID is both registered with the actions service and stored
                // against the record, so the signing result can be tracked later.
                actionsModel.registerAction(result.actionGUID, userBarcode, PatientActionType.sign_reception_document_request)
                db.addReceptionSignEntry(recordId, result.actionGUID, userId)

                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
            } catch (e: Exception) {
                // Failures are only logged: no flow or broadcast reports them.
                Log.e(TAG, "Failed to sign reception documents: $e")
            }
        }
    }

    fun updateReceptionDocuments(userBarcode: String, recordId: String) {
        val user = db.getUserFromBarcode(medorgId, userBarcode)
        // Signs again with the fixed code "0000" and request type 2 instead of the default 1.
        signReceptionDocuments(user.PatientId, recordId, "0000", 2)
    }

    fun getPaymentIntent(): Intent? {
        // Returns null until an order has been created.
        if (_orderPayment.value == null) return null

        val context = getApplication<Application>()
        val intent = Intent(context, OrderPaymentActivity::class.java)

        // These keys match the ones paymentResultReceiver reads back, so the values put here reach
        // signReceptionDocuments after payment.
        intent.putExtra("payment_url", _orderPayment.value!!.paymentUrl)
        intent.putExtra("recordGUID", _currentRecordGUID.value)
        intent.putExtra("userId", _currentUserId.value)
        intent.putExtra("code", _signCode.value)
        intent.putExtra("signContract", _orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)

        return intent
    }

    private suspend fun getPrintFormType(user: UserDataModel): OrderPrintFormType? {
        // With long contract signing enabled, a stored status of Success or Sent counts as signed
        // and any other stored status as unsigned. Only when no status is stored is the server
        // asked.
        if (!useLongContractSigning) return OrderPrintFormType.TovCheck

        val hasSigned = db.getUserContractStatus(user.PatientId).first?.let { it == ActionStatus.Success || it == ActionStatus.Sent }
            ?: try {
                service.getClientCardInfo(GetClientCardInfoRequest(medorgId, getUserBarcode(user.PatientId), user.Phone)).contractSigned
            } catch (_: Exception) {
                null
            }

        if (hasSigned == null) return null

        try {
            // An unsigned contract needs a stored identity document; without one, null is returned
            // instead of a form that could not be filled.
            if (!hasSigned && db.getUserIdentityDocument(user.PatientId).first == null) return null
        } catch (e: Exception) {
            return null
        }

        // Example: no stored status, server says unsigned, document present:
        // TovCheckPersonContract; server says signed: TovCheck.
        return if (!hasSigned) OrderPrintFormType.TovCheckPersonContract else OrderPrintFormType.TovCheck
    }

    private val paymentResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            // A missing userId extra defaults to 0; a missing record or code makes
            // signReceptionDocuments return without signing.
            signReceptionDocuments(
                intent.getIntExtra("userId", 0),
                intent.getStringExtra("recordGUID"),
                intent.getStringExtra("code")
            )
        }
    }

    /**
     * Builds the legal person from the main user; the identity document is added only when asked
     * for, and then the main user must have one stored for the cast to succeed.
     */
    private fun getMainUserInfo(includeIdentityDocument: Boolean): PersonInfo {
        val mainUser = db.getMainUser()

        return PersonInfo(
            surname = mainUser.Surname,
            name = mainUser.Name,
            patronimic = mainUser.Patronymic,
            bornDate = mainUser.getBirthdateString(),
            sex = mainUser.getSexString(),
            barcode = getUserBarcode(mainUser.PatientId),
            identityDocument = if (includeIdentityDocument)
                (db.getUserIdentityDocument(mainUser.PatientId).first as IdentityDocument).toRequest()
            else null
        )
    }
}
