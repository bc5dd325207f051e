/*
 * Loads the branches where a speciality is received and the workers who can take a record. Each
 * has its own loading flag and error, exposed as read-only StateFlows. Both loads raise their
 * flag, clear their error and launch on the base scope. They then store the result or the
 * exception message and lower the flag in finally. Workers come from one of two endpoints,
 * depending on whether services were chosen, and are converted by WorkerMapper together with the
 * clinic id.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import android.app.Application
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.responses.GetAllMedicForServiceRequest
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

// ViewModel страницы выбора врача (и филиала) при записи на приём.
class WorkerSelectionViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "WorkerSelectionViewModel"

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(emptyList())
    private val _isWorkersLoading = MutableStateFlow(false)
    private val _isBranchesLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _branchesError = MutableStateFlow<String?>(null)

    val workers: StateFlow<List<WorkerDataModel>> = _workers.asStateFlow()
    val branches: StateFlow<List<BranchReceptionRecordModel>> = _branches.asStateFlow()
    val isWorkersLoading: StateFlow<Boolean> = _isWorkersLoading.asStateFlow()
    val isBranchesLoading: StateFlow<Boolean> = _isBranchesLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val branchesError: StateFlow<String?> = _branchesError.asStateFlow()

    /**
     * Loading flags stay as they are, so a request in flight can still fill a list after this
     * call.
     */
    fun reset() {
        _workers.value = emptyList()
        _branches.value = emptyList()
        _error.value = null
        _branchesError.value = null
    }

    fun loadBranches(clinicId: Int, doctorId: Int, receptionKind: Int) {
        _isBranchesLoading.value = true
        _branchesError.value = null
        getScope().launch {
            try {
                // On failure the branch list keeps its previous value, unlike the worker list.
                _branches.value = getService().getBranchesForDoctor(clinicId, doctorId, receptionKind)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load branches: ${e.message}")
                _branchesError.value = e.message ?: e.toString()
            } finally {
                _isBranchesLoading.value = false
            }
        }
    }

    // С выбранными услугами - врачи, оказывающие их; без услуг - врачи специальности в филиале.
    fun loadWorkers(clinicId: Int, branchId: Int, doctorId: Int, receptionKind: Int, servicesIds: List<Int>?) {
        _isWorkersLoading.value = true
        _error.value = null
        // Clearing the workers first means the old list is not shown during loading. After a
        // failed request the list stays empty.
        _workers.value = emptyList()
        getScope().launch {
            try {
                // A null list and an empty list both pick the speciality endpoint. branchId is
                // raised to at least 0, so for example -1 is sent as 0.
                val workers = if (servicesIds.isNullOrEmpty())
                    getService().getWorkersInClinic(clinicId, branchId.coerceAtLeast(0), doctorId, receptionKind)
                else
                    getService().getWorkersForService(
                        GetAllMedicForServiceRequest(clinicId, branchId.coerceAtLeast(0), doctorId, receptionKind, servicesIds)
                    )
                // Each response item is mapped with the clinic id passed to this call.
                _workers.value = workers.map { WorkerMapper.httpToModel(it, clinicId) }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load workers: ${e.message}")
                // Uses toString when there is no message, so the error flow is non-null after any
                // failure.
                _error.value = e.message ?: e.toString()
            } finally {
                _isWorkersLoading.value = false
            }
        }
    }
}
