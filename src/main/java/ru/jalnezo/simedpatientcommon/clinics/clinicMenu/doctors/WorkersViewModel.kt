/*
 * Loads the clinic's workers for a branch and builds the list of doctor entries (specialities)
 * they cover. It also filters the workers by the chosen entry and exposes everything as
 * StateFlows. update fetches from the service and falls back to the local db on any failure. It
 * then reapplies the current speciality filter and resolves the selected worker again, so
 * setSelectedDoctorId and setSelectedWorker work whether they are called before or after loading.
 * getWorkerFreeDay asks the server for a worker's first free day and stores the answer on the
 * worker object.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.app.Application
import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

// ViewModel списка врачей: врачи филиала, фильтр по специальности, выбранный врач и его ближайший свободный день.
class WorkersViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "WorkersViewModel"

    /**
     * Sentinel first entry of the speciality list meaning "no filter"; it is shown for any
     * selectedDoctorId of 0 or below.
     */
    private val allDoctors = DoctorModel("Все специальности")

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _filteredWorkers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _selectedWorker = MutableStateFlow<WorkerDataModel?>(null)
    private val _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    private val _selectedDoctor = MutableStateFlow(allDoctors)
    private val _error = MutableStateFlow<String?>(null)
    private val _isWorkersLoading = MutableStateFlow(false)
    private val _isDoctorsLoading = MutableStateFlow(false)
    private val _isUpdateFailed = MutableStateFlow(false)

    /**
     * The chosen ids are kept in plain fields that survive update, so a selection made before
     * loading ends is applied once the list arrives; reset clears them.
     */
    private var selectedDoctorId = 0
    private var selectedWorkerId = 0

    val workers: StateFlow<List<WorkerDataModel>> = _workers.asStateFlow()
    val filteredWorkers: StateFlow<List<WorkerDataModel>> = _filteredWorkers.asStateFlow()
    val selectedWorker: StateFlow<WorkerDataModel?> = _selectedWorker.asStateFlow()
    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val selectedDoctor: StateFlow<DoctorModel> = _selectedDoctor.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val isWorkersLoading: StateFlow<Boolean> = _isWorkersLoading.asStateFlow()
    val isDoctorsLoading: StateFlow<Boolean> = _isDoctorsLoading.asStateFlow()
    val isUpdateFailed: StateFlow<Boolean> = _isUpdateFailed.asStateFlow()

    fun reset() {
        selectedDoctorId = 0
        selectedWorkerId = 0
        _selectedDoctor.value = allDoctors
        _selectedWorker.value = null
        _filteredWorkers.value = emptyList()
        _error.value = null
    }

    fun resetUpdateFailed() {
        _isUpdateFailed.value = false
    }

    // Врачи филиала (0 - все филиалы) с сервера; если сервер недоступен - сохранённые в базе.
    fun update(branchId: Int) {
        _isWorkersLoading.value = true
        _isDoctorsLoading.value = true
        _error.value = null
        scope.launch {
            val loaded = try {
                // Workers with no doctor entries are dropped, so they never appear in the list or
                // the filters.
                service.getWorkers(MedorgInfoRequest(medorgId, branchId)).workers.filter { !it.doctors.isNullOrEmpty() }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load workers: $e")
                _isUpdateFailed.value = true
                // Fallback: stored workers limited to the branch unless branchId is 0; a worker
                // whose branchIDs is null appears only for branch 0.
                db.getWorkers().filter { branchId == 0 || it.branchIDs?.contains(branchId) == true }
                    .onEach { it.doctors = db.getWorkerDoctor(it.workerId) }
                    .filter { !it.doctors.isNullOrEmpty() }
            }
            // The error text is set only when the fallback ran and also came back empty; an empty
            // server answer shows no error.
            if (loaded.isEmpty() && _isUpdateFailed.value) {
                _error.value = "Не удалось загрузить список врачей"
            }
            _workers.value = loaded
            // distinctBy keeps the first entry per id; for example, two workers both listing id 5
            // yield one entry. The entries are then sorted by name behind the sentinel.
            _doctors.value = listOf(allDoctors) + loaded.flatMap { it.doctors }.distinctBy { it.id }.sortedBy { it.name }
            applyFilter()
            setSelectedWorker(selectedWorkerId)
            _isDoctorsLoading.value = false
            _isWorkersLoading.value = false
        }
    }

    fun setSelectedDoctorId(doctorId: Int) {
        selectedDoctorId = doctorId
        applyFilter()
    }

    private fun applyFilter() {
        // A positive id is looked up in the loaded list, then in the db. A non-positive id, or one
        // found in neither place, shows allDoctors. The filter below still uses the raw id, so an
        // unknown positive id yields an empty list.
        val doctor = _doctors.value.firstOrNull { it.id == selectedDoctorId && selectedDoctorId > 0 }
            ?: db.getDoctor(selectedDoctorId).takeIf { selectedDoctorId > 0 }
        _selectedDoctor.value = doctor ?: allDoctors
        _filteredWorkers.value = if (selectedDoctorId <= 0) _workers.value
        else _workers.value.filter { worker -> worker.doctors.orEmpty().any { it.id == selectedDoctorId } }
    }

    fun setSelectedWorker(workerId: Int) {
        selectedWorkerId = workerId
        // The loaded workers are searched first. Otherwise a positive id is read from the db
        // together with its doctors, and an id of 0 or below gives null.
        _selectedWorker.value = _workers.value.firstOrNull { it.workerId == workerId }
            ?: if (workerId > 0) db.getWorker(workerId)?.also { it.doctors = db.getWorkerDoctor(workerId) } else null
    }

    // Ближайший свободный день врача; результат запоминается у врача (freeDay, freeDayChecked).
    suspend fun getWorkerFreeDay(worker: WorkerDataModel, doctorId: Int, branchId: Int): FreeDay? {
        return try {
            val response = service.getFirstFreeDayForWorkerAndServices(
                FreeDaysAllMedicByWorkersForServicesRequest(medorgId, branchId, doctorId, worker.workerId, 0, listOf())
            )
            // Only the first free day of the first worker entry in the response is used.
            val day = response.WorkerWorkingDaysList.firstOrNull()?.WorkingDayList?.firstOrNull()?.FreeDay
            // freeDayChecked and freeDay are set only when the request succeeds; on failure the
            // worker is left unchanged.
            worker.freeDayChecked = true
            if (day == null) {
                worker.freeDay = null
                FreeDay("Записи на ближайшее время нет", false, null)
            } else {
                worker.freeDay = DateUtils.reformatDate(day)
                FreeDay("Ближайшая запись на ${worker.freeDay}", true, null)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving an
            // error FreeDay.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Unable to load free day: $e")
            FreeDay("Не удалось загрузить расписание", false, e.message)
        }
    }
}
