/*
 * Holds a user's tax certificates, loaded from the documents database, and exposes as state flows
 * the ones for a single selected year. setUser reloads the certificates and the year list on the
 * view model's scope and then picks a year through setYear, which rebuilds the filtered list.
 * setCurrentCert marks a certificate whose year the next load should select. updateDocStatus
 * re-reads a certificate's file from the database and applies the current year filter again.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class TaxationListViewModel(application: Application) : BaseViewModel(application) {
    private val docDb: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(application).docsDatabase

    /**
     * Full unfiltered list; only _filteredTaxation is exposed, so every change here must be
     * followed by setYear to reach the UI.
     */
    private val _taxation = MutableStateFlow<List<TaxCertificate>>(listOf())
    private val _filteredTaxation = MutableStateFlow<List<TaxCertificate>>(listOf())
    /**
     * Guid of a certificate whose year the next setUser call should select; it is cleared once a
     * match is found.
     */
    private val _currentCert = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow<Boolean>(true)
    private val _year = MutableStateFlow<Int>(Calendar.getInstance().get(Calendar.YEAR))
    /**
     * The current year and the three before it, so Y, Y-1, Y-2 and Y-3; these always appear in the
     * year list.
     */
    private val certYears = List(4) { Calendar.getInstance().get(Calendar.YEAR) - it }
    private val _availableYears = MutableStateFlow<List<Int>>(certYears)

    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val taxation: StateFlow<List<TaxCertificate>> = _filteredTaxation.asStateFlow()
    val year: StateFlow<Int> = _year.asStateFlow()
    val availableYears: StateFlow<List<Int>> = _availableYears.asStateFlow()

    fun setUser(user: UserDataModel) {
        _isLoading.value = true
        var lastYear = _year.value
        getScope().launch {
            try {
                _taxation.value = getDb().getTaxationForUser(user.PatientId)
                // The union removes duplicate years and sorts ascending, so database years [Y-5,
                // Y] give [Y-5, Y-3, Y-2, Y-1, Y].
                _availableYears.value = ( getDb().getTaxationYearsForUser(user.PatientId) + certYears ).toSet().sorted()
                _currentCert.value?.let { currentGuid ->
                    val cert = _taxation.value.find { it.guid == currentGuid }
                    if (cert != null) {
                        lastYear = cert.year
                        _currentCert.value = null
                    }
                }
                // Keeps the previous or matched year if it is still listed; otherwise falls back
                // to last(), which is the latest year.
                val newYear = if (_availableYears.value.contains(lastYear)) {
                    lastYear
                } else {
                    _availableYears.value.last()
                }
                setYear(newYear)
            } finally {
                // Runs even when a database call throws, so the loading flag never stays stuck at
                // true.
                _isLoading.value = false
            }
        }
    }

    fun setYear(year: Int) {
        _year.value = year
        // The filter result is ordered by id, so the displayed order does not depend on the
        // database order.
        _filteredTaxation.value = _taxation.value
            .filter { it.year == year }
            .sortedBy { it.id }
    }

    fun setCurrentCert(guid: String?) {
        _currentCert.value = guid
    }

    fun updateDocStatus(docGUID: String) {
        try {
            _taxation.value = _taxation.value.map {
                if (it.file?.documentGUID == docGUID) {
                    // Replaces the matching certificate with a copy built from the first document
                    // stored for its guid; if none exist, first() throws and the list stays
                    // unchanged.
                    it.clone(docDb.readAllDocumentsAtReceptionRecordGUID(it.guid).first())
                } else {
                    it
                }
            }
            setYear(_year.value)
        } catch (e: Exception) {

        }
    }
}
