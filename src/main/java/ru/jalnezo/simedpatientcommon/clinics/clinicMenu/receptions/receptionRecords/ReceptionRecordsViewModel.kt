/*
 * Loads a patient's reception records through service and publishes them, along with loading,
 * error and selection state, as read-only StateFlows. loadRecords fetches all three lists, flags
 * those with an active cancel-request action in db, tags each record with its list type, then
 * re-resolves the selected record by GUID so a reload refreshes it. The single-record loaders
 * write straight into currentRecord and leave userRecords alone. getUpcomingReceptions and
 * getRecordByDocumentId return their result to the caller instead of touching any flow. The
 * remaining setters only hold screen state: the initial tab and item, and the record chosen for
 * payment.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import android.app.Application
import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordByDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

// Surname followed by initials; the patronymic initial is shown only together with the name initial
private fun WorkerDataModel.FIO(): String {
    val surname = surname
    var name = ""
    if (!this.name.isNullOrBlank()) {
        var patronimic = ""
        if (!this.patronimic.isNullOrBlank())
            // Example: surname X, name Y, patronymic Z gives "X Y. Z."; with a blank name the
            // result is just "X", even if a patronymic is present.
            patronimic = " " + this.patronimic!!.first() + "."
        name = " " + this.name!!.first() + "." + patronimic
    }
    return surname + name
}

class ReceptionRecordsViewModel(application: Application) : BaseViewModel(application) {

    private val TAG = "ReceptionRecordsModel"

    // backing fields
    private val _isLoading = MutableStateFlow(false)
    /** The patient whose records were asked for last. */
    private var requestedUserId = 0
    /**
     * Null until the first successful loadRecords; a failed load leaves the previous lists in
     * place.
     */
    private val _records = MutableStateFlow<UserRecords?>(null)
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Written by setCurrentRecord, both loadSingleRecord overloads and resetCurrentRecord.
     */
    private val _currentRecord = MutableStateFlow<ReceptionRecord?>(null)
    /**
     * Invalid means nothing is selected; setCurrentRecord finds no record for it.
     */
    private val _currentRecordType = MutableStateFlow(ReceptionRecordType.Invalid)
    private val _initialTab = MutableStateFlow<ReceptionRecordType?>(null)
    private val _initialItemId = MutableStateFlow<String?>(null)
    /**
     * Set together with the item id in setInitialItemId, so each call resets it.
     */
    private val _openInitialItem = MutableStateFlow(false)
    /**
     * Kept apart from the current record; only setPaymentRecord writes it, and nothing in this
     * class clears it.
     */
    private val _paymentRecord = MutableStateFlow<ReceptionRecord?>(null)
    private val _paymentRecordType = MutableStateFlow(ReceptionRecordType.Invalid)

    // public StateFlows
    val isLoading = _isLoading.asStateFlow()
    val userRecords = _records.asStateFlow()
    val error = _error.asStateFlow()
    val currentRecord = _currentRecord.asStateFlow()
    val currentRecordType = _currentRecordType.asStateFlow()
    val initialItemId = _initialItemId.asStateFlow()
    val openInitialItem = _openInitialItem.asStateFlow()
    val initialTab = _initialTab.asStateFlow()
    val paymentRecord = _paymentRecord.asStateFlow()
    val paymentRecordType = _paymentRecordType.asStateFlow()

    /**
     * Загрузка записей на приём
     *
     *  @param user Пользователь
     *  @param clinicId Иднетификатор МО
     *  @param branchId Идентификатор подразделения
     */
    fun loadRecords(user: UserDataModel, clinicId: Int, branchId: Int) {
        // Set synchronously before the coroutine starts, so observers see loading and a cleared
        // error at once.
        _isLoading.value = true
        _error.value = null
        // Recorded before launching, so a later call for another patient makes this call's
        // response stale.
        requestedUserId = user.PatientId
        scope.launch {
            try {

                // формируем запрос
                val request = ReceptionRecordsRequest(
                    clinicId, branchId, getUserBarcode(user.PatientId), user.Phone
                )

                // отправляем запрос
                val response = service.getUserRecords(request)
                // An answer for a patient other than the one asked for last is dropped.
                if (requestedUserId != user.PatientId) return@launch

                // помечаем записи как заявка на отмену записи
                val actions = db.getActiveActions(PatientActionType.cancel_record_request)
                // Each record in any list whose GUID equals an active action's objectID is
                // flagged. Flags are only ever set to true here, never cleared.
                for (action in actions) {
                    response.waiting.forEach {
                        if (it.internetEntryGUID == action.objectID) it.processOfCancellation = true
                    }
                    response.approved.forEach {
                        if (it.internetEntryGUID == action.objectID) it.processOfCancellation = true
                    }
                    response.history.forEach {
                        if (it.internetEntryGUID == action.objectID) it.processOfCancellation = true
                    }
                }

                // задаём типы записей
                response.waiting.forEach {
                    it.recordType = ReceptionRecordType.Waiting
                }
                response.approved.forEach {
                    it.recordType = ReceptionRecordType.Approved
                }
                response.history.forEach {
                    it.recordType = ReceptionRecordType.History
                }

                // выводим
                _records.value = response

                // устанавливаем текущую запись если задана
                currentRecord.value?.let { record ->
                    setCurrentRecord(record.internetEntryGUID, _currentRecordType.value)
                }
            }
            catch (e: Exception) {
                Log.e(TAG, "Unable to load records: " + e)
                // Only the message is published; userRecords keeps its last value.
                _error.value = e.message
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Fetches records for medorgId with branch 0 and touches none of the flows. It applies the
     * same cancel flagging and typing as loadRecords, and returns null on any failure.
     */
    suspend fun getUpcomingReceptions(user: UserDataModel): List<ReceptionRecord>? {
        return try {
            // получаем записи
            val request = ReceptionRecordsRequest(
                medorgId, 0, getUserBarcode(user.PatientId), user.Phone
            )
            val response = service.getUserRecords(request)

            // помечаем записи как заявка на отмену записи
            val actions = db.getActiveActions(PatientActionType.cancel_record_request)
            for (action in actions) {
                response.waiting.forEach {
                    if (it.internetEntryGUID == action.objectID) it.processOfCancellation = true
                }
                response.approved.forEach {
                    if (it.internetEntryGUID == action.objectID) it.processOfCancellation = true
                }
                response.history.forEach {
                    if (it.internetEntryGUID == action.objectID) it.processOfCancellation = true
                }
            }

            // задаём типы записей
            response.waiting.forEach {
                it.recordType = ReceptionRecordType.Waiting
            }
            response.approved.forEach {
                it.recordType = ReceptionRecordType.Approved
            }
            response.history.forEach {
                it.recordType = ReceptionRecordType.History
            }

            // History is excluded. Records flagged for cancellation, or with internetRecordState
            // other than 1, are dropped. The rest are ordered by the value DateUtils.fromDateTime
            // builds from date and time string.
            return (response.waiting + response.approved).filter {
                !it.processOfCancellation && it.internetRecordState == 1
            }.sortedBy {
                DateUtils.fromDateTime(it.date, it.timeString)
            }.onEach { record ->
                // ищем ФИО врача
                val m = try { db.getWorkerFIO(record.workerId) } catch (e: Exception) { null }
                // Falls back to workerName when no worker data is found.
                record.workerFIO = m?.let { it.FIO() } ?: record.workerName
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Загрузка записи на приём
     *
     *  @param clinicId Иднетификатор МО
     *  @param branchId Идентификатор подразделения
     *  @param documentId Идентификатор документа
     *  @param barcode Штрих-код
     */
    fun loadSingleRecord(clinicId: Int, branchId: Int, documentId: Int, barcode: String) {
        // Finds one record by document id. The barcode comes from the caller, while the phone is
        // read from the main user in db. Neither recordType nor currentRecordType is set, and
        // requestedUserId is not checked.
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // формируем запрос
                val request = ReceptionRecordByDocumentRequest(
                    clinicId, branchId, barcode, db.getMainUser().Phone, documentId
                )

                // отправляем запрос
                val response = service.getUserReceptionRecord(request)

                // выводим
                _currentRecord.value = response
            }
            catch (e: Exception) {
                Log.e(TAG, "Unable to load record: " + e)
                _error.value = e.message
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Same request as loadSingleRecord by document id, but without loading or error state. The
     * callback runs inside scope's coroutine and receives null on any exception.
     */
    fun getRecordByDocumentId(clinicId: Int, branchId: Int,  barcode: String, docId: Int, callback: (ReceptionRecord?) -> Unit) {
        scope.launch {
            try {
                // формируем запрос
                val request = ReceptionRecordByDocumentRequest(
                    clinicId, branchId, barcode, db.getMainUser().Phone, docId
                )
                // отправляем запрос
                val response = service.getUserReceptionRecord(request)
                // выводим
                callback(response)
            }
            catch (e: Exception) {
                callback(null)
            }
        }
    }

    /**
     * Overload that looks a record up by its string id through ReceptionRecordRequest. It behaves
     * like the document-id version in every other respect.
     */
    fun loadSingleRecord(clinicId: Int, branchId: Int, recordId: String, barcode: String) {
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // формируем запрос
                val request = ReceptionRecordRequest(
                    clinicId, branchId, barcode, db.getMainUser().Phone, recordId
                )

                // отправляем запрос
                val response = service.getUserReceptionRecord(request)

                // выводим
                _currentRecord.value = response
            }
            catch (e: Exception) {
                Log.e(TAG, "Unable to load record: " + e)
                _error.value = e.message
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Only searches the lists loaded by loadRecords. The type is stored even when no record
     * matches. For an unknown GUID, currentRecordType changes while currentRecord keeps its
     * previous record.
     */
    fun setCurrentRecord(guid: String, type: ReceptionRecordType) {
        _currentRecordType.value = type
        val r = when (type) {
            ReceptionRecordType.Waiting -> { _records.value?.waiting?.find { it.internetEntryGUID == guid } }
            ReceptionRecordType.Approved -> { _records.value?.approved?.find { it.internetEntryGUID == guid } }
            ReceptionRecordType.History -> { _records.value?.history?.find { it.internetEntryGUID == guid } }
            else -> null
        }
        r?.let { _currentRecord.value = it }
    }

    /**
     * Clears both the record and its type; setCurrentRecord alone cannot clear the record.
     */
    fun resetCurrentRecord() {
        _currentRecord.value = null
        _currentRecordType.value = ReceptionRecordType.Invalid
    }

    fun setInitialTab(type: ReceptionRecordType?) {
        _initialTab.value = type
    }

    /**
     * needOpen defaults to false, so passing only an id also turns the open flag off.
     */
    fun setInitialItemId(id: String?, needOpen: Boolean = false) {
        _initialItemId.value = id
        _openInitialItem.value = needOpen
    }

    /**
     * Stores the record and type as given, without looking them up in the loaded lists.
     */
    fun setPaymentRecord(record: ReceptionRecord, type: ReceptionRecordType) {
        _paymentRecord.value = record
        _paymentRecordType.value = type
    }
}
