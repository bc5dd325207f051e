/*
 * Loads, for the record flow, the specialities a clinic branch offers and the branches where a
 * speciality is received. Each list has its own loading flag and error message, exposed as
 * read-only StateFlows. Each load clears its error and raises its flag before launching on the
 * base view model's scope. It then stores the list or the error and lowers the flag in finally.
 * When a worker is already chosen, both results are narrowed to what that worker covers.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.app.Application
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

// ViewModel страницы выбора специальности и филиала при записи на приём.
class DoctorSelectionViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "DoctorSelectionViewModel"

    private val _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(emptyList())
    private val _isDoctorsLoading = MutableStateFlow(false)
    private val _isBranchesLoading = MutableStateFlow(false)
    private val _doctorsError = MutableStateFlow<String?>(null)
    private val _branchesError = MutableStateFlow<String?>(null)

    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val branches: StateFlow<List<BranchReceptionRecordModel>> = _branches.asStateFlow()
    val isDoctorsLoading: StateFlow<Boolean> = _isDoctorsLoading.asStateFlow()
    val isBranchesLoading: StateFlow<Boolean> = _isBranchesLoading.asStateFlow()
    val doctorsError: StateFlow<String?> = _doctorsError.asStateFlow()
    val branchesError: StateFlow<String?> = _branchesError.asStateFlow()

    /**
     * Loading flags are not touched here, so a load still running will later refill its list and
     * lower its own flag.
     */
    fun reset() {
        _doctors.value = emptyList()
        _branches.value = emptyList()
        _doctorsError.value = null
        _branchesError.value = null
    }

    // Специальностей нет - филиалов тоже нет.
    fun setBranchesNoData() {
        // Unlike reset, this also lowers the branch loading flag, leaving the page in a settled
        // empty state.
        _branches.value = emptyList()
        _branchesError.value = null
        _isBranchesLoading.value = false
    }

    // Специальности филиала (0 - все филиалы); для выбранного работника - только его специальности.
    fun loadDoctors(clinicId: Int, branchId: Int, receptionKind: Int, serviceKind: Int, worker: WorkerReceptionRecordModel?) {
        _isDoctorsLoading.value = true
        _doctorsError.value = null
        getScope().launch {
            try {
                val doctors = getService().getSpecialities(clinicId, branchId, receptionKind, serviceKind)
                // With a worker, only specialities whose id is in the worker's DOCT_IDs remain;
                // for example, ids [1, 2, 3] with DOCT_IDs [2] leave [2].
                _doctors.value = if (worker == null) doctors else doctors.filter { it.id in worker.DOCT_IDs }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load doctors: ${e.message}")
                // Falls back to toString when the exception has no message, so the error flow is
                // non-null after any failure. The previous list of specialities is kept as it was.
                _doctorsError.value = e.message ?: e.toString()
            } finally {
                _isDoctorsLoading.value = false
            }
        }
    }

    // Филиалы, где принимают по специальности; для выбранного работника - только те, где принимает он.
    fun loadBranches(clinicId: Int, doctorId: Int, receptionKind: Int, worker: WorkerReceptionRecordModel?) {
        _isBranchesLoading.value = true
        _branchesError.value = null
        getScope().launch {
            try {
                val branches = getService().getBranchesForDoctor(clinicId, doctorId, receptionKind)
                // For a chosen worker, each branch costs one more getWorkersInClinic request, and
                // these run one after another. A branch is kept only if the worker's id appears
                // among its workers. If any of these requests fails, the whole load fails and the
                // branch list stays unchanged.
                _branches.value = if (worker == null) branches else branches.filter { branch ->
                    getService().getWorkersInClinic(clinicId, branch.id, doctorId, receptionKind).any { it.id == worker.id }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load branches: ${e.message}")
                _branchesError.value = e.message ?: e.toString()
            } finally {
                _isBranchesLoading.value = false
            }
        }
    }
}
