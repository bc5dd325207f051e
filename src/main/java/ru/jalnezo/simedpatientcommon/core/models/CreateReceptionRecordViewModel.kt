/*
 * Drives one internet booking through three server calls. init stores the patient and the
 * ReceptionRecordViewModel that holds the chosen branch, doctor, date, times and services.
 * prepareReceptionBasket gets server prices, createRecord sends the booking and keeps its guid and
 * idr, and confirmRecord finishes it with a payment method. Every call goes through request, which
 * toggles isLoading and writes failures to errorMessage; the statistics calls need the idr from a
 * successful createRecord.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetRecordContextRow
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

// ViewModel создания интернет-записи: корзина с ценами сервера, создание записи и её подтверждение со способом оплаты.
class CreateReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "CreateReceptionRecord"

    /**
     * Null means the main user: the barcode falls back to the main user's, and createRecord takes
     * db.getMainUser().
     */
    private var user: UserDataModel? = null
    private var recordModel: ReceptionRecordViewModel? = null
    /**
     * Set only by a successful createRecord and cleared by reset; confirmRecord does nothing while
     * it is null.
     */
    private var recordGUID: String? = null

    private val _sumTotal = MutableStateFlow<Double?>(null)
    private val _sumDiscount = MutableStateFlow<Double?>(null)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _isConfirmed = MutableStateFlow(false)
    private val _paymentMethod = MutableStateFlow(PaymentMethod.None)
    /**
     * Both statistics calls return early while this is null.
     */
    private val _idr = MutableStateFlow<Int?>(null)
    /**
     * Holds the server-priced rows from the basket; createRecord sends them instead of the local
     * list when the list is not empty.
     */
    private val _servicesInfo = MutableStateFlow<List<InternetRecordContextRow>>(emptyList())

    val sumTotal: StateFlow<Double?> = _sumTotal.asStateFlow()
    val sumDiscount: StateFlow<Double?> = _sumDiscount.asStateFlow()
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val isConfirmed: StateFlow<Boolean> = _isConfirmed.asStateFlow()
    val paymentMethod: StateFlow<PaymentMethod> = _paymentMethod.asStateFlow()
    val idr: StateFlow<Int?> = _idr.asStateFlow()
    val servicesInfo: StateFlow<List<InternetRecordContextRow>> = _servicesInfo.asStateFlow()

    /**
     * Read once when the model is created, for the current medorgId, so a later change of the
     * setting is not seen by this instance.
     */
    val isOnlinePaymentEnabled: Boolean =
        SettingsManager.getBooleanOption(application, medorgId, SettingType.AllowOnlinePayment)

    // Пациент, для которого создаётся запись, и выбор, сделанный на страницах записи.
    fun init(user: UserDataModel?, recordModel: ReceptionRecordViewModel) {
        // Reset runs first, so sums, errors and the guid of an earlier booking do not carry over
        // to the new one.
        reset()
        this.user = user
        this.recordModel = recordModel
    }

    fun reset() {
        recordGUID = null
        _sumTotal.value = null
        _sumDiscount.value = null
        _errorMessage.value = null
        _isLoading.value = false
        _isConfirmed.value = false
        _paymentMethod.value = PaymentMethod.None
        _idr.value = null
        _servicesInfo.value = emptyList()
    }

    fun resetPaymentMethod() {
        _paymentMethod.value = PaymentMethod.None
    }

    /**
     * Evaluated on each call, so every request uses the patient set by the latest init.
     */
    private fun patientBarcode() = user?.let { getUserBarcode(it.PatientId) } ?: getMainUserBarcode()

    // Корзина: цены услуг и суммы (полная и со скидкой пациента) считает сервер.
    fun prepareReceptionBasket() {
        // Nothing happens before init has supplied a record model.
        val record = recordModel ?: return
        // Runs asynchronously; results land in the flows, not in a return value.
        request("prepare basket", "Не удалось рассчитать стоимость записи") {
            val result = service.prepareReceptionBasket(
                PrepareInternetEntryBasketRequest(
                    medorgId,
                    patientBarcode(),
                    getMainUserPhone(),
                    record.branchId.value,
                    record.workerId.value,
                    record.doctorId.value,
                    record.isRemote(),
                    record.selectedReceptionRecordDate.value ?: "",
                    record.allReceptionServices
                )
            )
            _servicesInfo.value = result.services
            _sumTotal.value = result.sumTotal
            // sumDiscount is the amount createRecord later sends as orderSum.
            _sumDiscount.value = result.sumDiscount
        }
    }

    // Создание записи; при успехе приходит idr, после чего запись подтверждается выбранным способом оплаты.
    fun createRecord(paymentType: PaymentType = PaymentType.Person) {
        val record = recordModel ?: return
        val patient = user ?: db.getMainUser()
        // Cells with an empty start are dropped, and the interval runs from the first start to the
        // last end in list order. For example, cells 10:00-10:15 and 10:15-10:30 give
        // "10:00-10:30", and no cells give a null interval.
        val times = record.selectedReceptionRecordTime.value.orEmpty().filter { it.time_start.isNotEmpty() }
        // If no basket was prepared, or it returned no rows, the local services are sent with
        // their own cost.
        val services = _servicesInfo.value.ifEmpty {
            record.allReceptionServices.map { InternetRecordContextRow(it.servId, it.count, it.cost) }
        }
        request("create record", "Не удалось создать запись") {
            // Name joins the non-null parts with spaces, so surname A, name B and no patronymic
            // give "A B". orderSum is null without a basket, and parentCardNumber carries the main
            // user's barcode only when the patient is someone else.
            val result = service.createRecord(
                CreateInternetRecordRequest(
                    MEDORG_ID = medorgId,
                    DOCT_ID = record.doctorId.value,
                    BRA_ID = record.branchId.value,
                    WORK_ID = record.workerId.value,
                    Date = record.selectedReceptionRecordDate.value ?: "",
                    timeInterval = if (times.isEmpty()) null else "${times.first().time_start}-${times.last().time_end}",
                    Name = listOfNotNull(patient.Surname, patient.Name, patient.Patronymic).joinToString(" "),
                    Phone = getMainUserPhone(),
                    orderSum = _sumDiscount.value,
                    clientCardNumber = patientBarcode(),
                    remote = record.isRemote(),
                    firstName = patient.Name,
                    middleName = patient.Patronymic,
                    lastName = patient.Surname,
                    birthday = patient.getBirthdateString(),
                    parentCardNumber = if (patient.PatientId != db.getMainUser()?.PatientId) getMainUserBarcode() else null,
                    paymentType = paymentType.type,
                    services = services
                )
            )
            // Only a success sets the guid and idr, which unlock confirmRecord and the statistics.
            if (result.success) {
                recordGUID = result.guid
                _idr.value = result.idr
            } else {
                // A server refusal shows the server's own text; only exceptions get the connection
                // hint added in request.
                _errorMessage.value = result.errorMessage ?: "Не удалось создать запись"
            }
        }
    }

    fun confirmRecord(method: PaymentMethod) {
        val guid = recordGUID ?: return
        request("confirm record", "Не удалось подтвердить запись") {
            val result = service.confirmRecord(
                ConfirmRecordMobileRequest(medorgId, patientBarcode(), getMainUserPhone(), guid, method.toPaymentType().type)
            )
            if (result.success) {
                // The chosen method is published only after the server accepts it; on failure it
                // keeps its previous value.
                _paymentMethod.value = method
                _isConfirmed.value = true
            } else {
                _errorMessage.value = result.errorMessage ?: "Не удалось подтвердить запись"
            }
        }
    }

    // Запрос к серверу с индикатором загрузки; без связи - сообщение [failure].
    private fun request(action: String, failure: String, call: suspend () -> Unit) {
        // Clearing first means a stale message from an earlier call never sits beside a new one.
        _errorMessage.value = null
        _isLoading.value = true
        scope.launch {
            try {
                // Any exception from call is logged with the action name and reported as failure
                // followed by the connection hint.
                call()
            } catch (e: Exception) {
                Log.e(TAG, "Unable to $action: $e")
                _errorMessage.value = "$failure. Проверьте подключение к интернету."
            } finally {
                // finally clears the flag after success, refusal and exception alike.
                _isLoading.value = false
            }
        }
    }

    fun sendPromotionStatistics(promoId: Int) {
        // Sent only once createRecord has produced an idr; errors are logged and leave
        // errorMessage and isLoading untouched.
        val idr = _idr.value ?: return
        scope.launch {
            try {
                service.onCreateRecordFromPromotion(
                    OnCreateRecordFromPromotionRequest(medorgId, patientBarcode(), getMainUserPhone(), promoId, idr)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Unable to send promotion statistics: $e")
            }
        }
    }

    fun sendNotificationStatistics(messageId: Int) {
        // Same rule as for promotions: without an idr, nothing is sent.
        val idr = _idr.value ?: return
        scope.launch {
            try {
                service.onCreateRecordFromMessage(
                    OnCreateRecordFromMessageRequest(medorgId, patientBarcode(), getMainUserPhone(), messageId, idr)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Unable to send notification statistics: $e")
            }
        }
    }
}
