/*
 * Keeps a branch's specialities read from the local database and exposes them narrowed by a
 * trimmed, case-insensitive name filter. ClinicDoctorsPage calls update only while the list is
 * empty, so reset is what makes the next visit read again.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The specialities of a branch, from the clinic data stored at start-up, with a search filter.
 */
class DoctorsViewModel(application: Application) : BaseViewModel(application) {
    private val _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    private val _filter = MutableStateFlow("")

    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val filter: StateFlow<String> = _filter.asStateFlow()
    /**
     * A blank filter matches every speciality, because contains("") is always true.
     */
    val filteredDoctors: StateFlow<List<DoctorModel>> = combine(_doctors, _filter) { doctors, filter ->
        doctors.filter { it.name.contains(filter.trim(), ignoreCase = true) }
    }.stateIn(getScope(), SharingStarted.Eagerly, emptyList())

    fun setFilter(filter: String) {
        _filter.value = filter
    }

    fun update(branchId: Int) {
        getScope().launch {
            // Replaces the whole list, and the filtered flow re-emits with the current filter.
            _doctors.value = getDb().getBranchDoctors(branchId)
        }
    }

    fun reset() {
        // Also empties filteredDoctors, which lets the page's empty-list check load again.
        _doctors.value = emptyList()
        _filter.value = ""
    }
}
