/*
 * Holds the medical-record state for the EMR screens. This covers past visits from the server with
 * locally stored documents attached, the EMR types, the selected tab and a record id to open on
 * arrival. loadEMRDocs sends GetMedicalData and registers the returned action with ActionsService
 * under the patient's barcode. It then marks the record as loading; the documents themselves
 * arrive later through that action. _medicalDocsRequestedIds holds a GUID only while its request
 * is in flight, so repeat requests for the same record are ignored until the first finishes.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMedicalDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.entities.MedicalCardServiceType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * Электронная медицинская карта: прошедшие посещения пациента с их документами и запрос выписки
 * (GetMedicalData -> действие get_medical_data, документы приходят через ActionsService).
 */
class EMRViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "EMRViewModel"
    private val docsDb = ApplicationDataManager.getInstance(application).docsDatabase

    /**
     * null means never loaded, which the list page treats differently from an empty list.
     */
    private val _emrRecords = MutableStateFlow<List<ReceptionRecord>?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _emrRecordsError = MutableStateFlow<String?>(null)
    private val _medicalDocsRequestedIds = MutableStateFlow<Set<String>>(emptySet())
    private val _emrTypes = MutableStateFlow<List<MedicalCardServiceType>>(emptyList())
    private val _currentTab = MutableStateFlow(0)
    private val _initialItemId = MutableStateFlow<String?>(null)

    val emrRecords: StateFlow<List<ReceptionRecord>?> = _emrRecords.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val emrRecordsError: StateFlow<String?> = _emrRecordsError.asStateFlow()
    val medicalDocsRequestedIds: StateFlow<Collection<String>> = _medicalDocsRequestedIds.asStateFlow()
    val emrTypes: StateFlow<List<MedicalCardServiceType>> = _emrTypes.asStateFlow()
    val currentTab: StateFlow<Int> = _currentTab.asStateFlow()
    val initialItemId: StateFlow<String?> = _initialItemId.asStateFlow()

    /** Прошедшие (не отменённые) посещения пациента, с документами из локальной базы. */
    fun loadEMRData(user: UserDataModel) {
        _isLoading.value = true
        _emrRecordsError.value = null
        scope.launch {
            try {
                val request = ReceptionRecordsRequest(medorgId, 0, getUserBarcode(user.PatientId), user.Phone)
                // Cancelled visits are dropped before documents are attached.
                val records = service.getUserRecords(request).history.filter { !it.isCancelled() }
                records.forEach { record ->
                    record.medicalData = docsDb.readAllDocumentsAtReceptionRecordGUID(record.internetEntryGUID)
                    record.isMedicalDataLoading = db.isReceptionMedicalDataLoading(record.internetEntryGUID)
                }
                _emrRecords.value = records
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load EMR records: $e")
                // On failure, earlier records stay in _emrRecords; only the error is set, and the
                // list page shows the error instead of them.
                _emrRecordsError.value = e.message
            } finally {
                // Cleared in finally so the loading state ends on both success and failure.
                _isLoading.value = false
            }
        }
    }

    fun getEMRTypes() {
        scope.launch {
            try {
                _emrTypes.value = service.getEMRTypes()
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load EMR types: $e")
            }
        }
    }

    /** Запрашивает выписку посещения; документы получит обработчик действия get_medical_data. */
    fun loadEMRDocs(activity: ComponentActivity, user: UserDataModel, internetEntryGUID: String) {
        // Ignores a second request for a GUID while the first one is still in flight.
        if (internetEntryGUID in _medicalDocsRequestedIds.value) return
        _medicalDocsRequestedIds.update { it + internetEntryGUID }
        scope.launch {
            try {
                val barcode = getUserBarcode(user.PatientId)
                // Unlike loadEMRData, which sends user.Phone, this request sends mainUserPhone.
                val result = service.getMedicalData(GetMedicalDataRequest(medorgId, barcode, mainUserPhone, internetEntryGUID))
                ActionsService.init(getApplication()).registerAction(
                    result.actionGUID, barcode, PatientActionType.get_medical_data_request, internetEntryGUID
                )
                _emrRecords.update { records ->
                    records?.map { record ->
                        if (record.internetEntryGUID == internetEntryGUID)
                            // The matched record is replaced by a copy with isMedicalDataLoading
                            // set; other records are kept as they are, and a null list stays null.
                            record.copy().also { it.isMedicalDataLoading = true }
                        else record
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to request medical data: $e")
                // runOnUiThread posts the toast to the main thread, whatever thread the coroutine
                // is running on.
                activity.runOnUiThread {
                    Toast.makeText(activity, "Не удалось запросить выписку: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Removed on both outcomes, so a failed request can be retried and a finished one
                // no longer blocks new requests for that GUID.
                _medicalDocsRequestedIds.update { it - internetEntryGUID }
            }
        }
    }

    fun setCurrentTab(tab: Int) {
        _currentTab.value = tab
    }

    fun setInitialItemId(id: String?) {
        _initialItemId.value = id
    }
}
