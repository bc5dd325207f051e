/*
 * Holds the selected speciality and its services. The copy from the local database is shown first,
 * and a list fetched from the clinic replaces it in a job that a newer selection cancels.
 * filteredServices recomputes whenever either the services or the filter change, and it starts
 * eagerly in the view model scope. Errors stay in error until resetError clears them.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The services of the selected speciality (doctor) in a branch, with a search filter, and the
 * service picked for the service card.
 */
class DoctorServicesViewModel(application: Application) : BaseViewModel(application) {
    private val _selectedDoctor = MutableStateFlow<DoctorModel?>(null)
    private val _selectedService = MutableStateFlow<ServiceModel?>(null)
    private val _services = MutableStateFlow<List<ServiceModel>>(emptyList())
    private val _filter = MutableStateFlow("")
    private val _error = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    private var loadJob: Job? = null

    val selectedDoctor: StateFlow<DoctorModel?> = _selectedDoctor.asStateFlow()
    val selectedService: StateFlow<ServiceModel?> = _selectedService.asStateFlow()
    val filter: StateFlow<String> = _filter.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * The filter is trimmed and matched case-insensitively against the service name. An empty or
     * all-space filter matches every service because every string contains "". For example, "  abc
     * " is matched as "abc".
     */
    val filteredServices: StateFlow<List<ServiceModel>> = combine(_services, _filter) { services, filter ->
        services.filter { it.name.contains(filter.trim(), ignoreCase = true) }
    }.stateIn(getScope(), SharingStarted.Eagerly, emptyList())

    fun setFilter(filter: String) {
        _filter.value = filter
    }

    fun resetError() {
        _error.value = null
    }

    /**
     * Selects the speciality: its services stored at start-up show at once, then the clinic's
     * current list for [branchId] replaces them; a failed update keeps the stored ones.
     */
    fun setSelectedDoctor(doctor: DoctorModel, branchId: Int) {
        _selectedDoctor.value = doctor
        _services.value = getDb().getServiceDoctor(doctor.id)
        // The spinner is shown only when there are no stored services to display meanwhile.
        _isLoading.value = _services.value.isEmpty()
        // The earlier job is cancelled so that a slow response for the previous speciality cannot
        // overwrite this one's services.
        loadJob?.cancel()
        loadJob = getScope().launch {
            try {
                _services.value = getService().getServices(getMedorgId(), doctor.id, branchId = branchId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error text falls back to toString when the exception has no message. The
                // stored services stay on screen.
                _error.value = e.message ?: e.toString()
            } finally {
                // A cancelled job skips this step, so it cannot clear the loading flag that the
                // replacing job has just set.
                if (isActive) _isLoading.value = false
            }
        }
    }

    fun setSelectedService(service: ServiceModel) {
        _selectedService.value = service
    }

    /**
     * Clears the selection, services and filter so that the next speciality starts from an empty
     * page.
     */
    fun reset() {
        _selectedDoctor.value = null
        _selectedService.value = null
        _services.value = emptyList()
        _filter.value = ""
    }
}
