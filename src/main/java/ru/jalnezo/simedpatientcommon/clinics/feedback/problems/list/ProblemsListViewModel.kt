/*
 * Exposes two lists to the UI as read-only state flows: the feedback problem categories and a
 * user's problem list, each with its own loading flag and error message. loadCategories and
 * loadProblems each set their flag, clear the old error and launch a coroutine on the base scope
 * that calls the service. On failure the message is stored and the list is emptied. The flag is
 * reset in finally either way.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemsListRequest
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class ProblemsListViewModel (application: Application) : BaseViewModel(application) {
    private val _problems = MutableStateFlow<List<ShortProblemInfo>>(emptyList())
    val problems = _problems.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _isCategoriesLoading = MutableStateFlow(false)
    private val _categories = MutableStateFlow<List<ProblemCategory>>(emptyList())
    val categories = _categories.asStateFlow()
    val isCategoriesLoading = _isCategoriesLoading.asStateFlow()

    private val _categoriesError = MutableStateFlow<String?>(null)
    val categoriesError = _categoriesError.asStateFlow()

    fun loadCategories() {
        // Runs only when no request is in flight and nothing is cached. A non-empty list is
        // therefore fetched just once, while an empty or failed result lets a later call try
        // again.
        if (!_isCategoriesLoading.value && _categories.value.isEmpty()) {
            _isCategoriesLoading.value = true
            _categoriesError.value = null
            scope.launch {
                try {
                    _categories.value = service.getFeedbackCategories(medorgId)
                } catch (e: Exception) {
                    _categoriesError.value = e.message
                    _categories.value = emptyList()
                } finally {
                    _isCategoriesLoading.value = false
                }
            }
        }
    }

    /**
     * Загрузить список вопросов
     */
    fun loadProblems(userId: Int) {
        // A second call while a request is running is dropped, not queued.
        if (_isLoading.value) return
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                val request = GetProblemsListRequest(
                    medorgId = medorgId,
                    barcode = getUserBarcode(userId),
                    phone = mainUserPhone)
                val response = service.getProblemsShortList(request)
                // Newest first: an item whose date converts to a later moment comes before an
                // older one.
                _problems.value = response.problems.sortedByDescending { it.date.toDate() }
            } catch (e: Exception) {
                _error.value = e.message
                _problems.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }
}
