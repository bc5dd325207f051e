/*
 * Fetches the clinic's FAQ categories for the current organisation id and exposes them with a
 * loading flag and an error message.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The clinic's frequently asked questions, by category.
 */
class FAQViewModel(application: Application) : BaseViewModel(application) {
    private val _faq = MutableStateFlow<List<FAQCategory>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    val faq: StateFlow<List<FAQCategory>> = _faq.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    fun fetch() {
        // A call made while a fetch is running is ignored, so at most one request is in flight
        // from this method at a time.
        if (_isLoading.value) return
        _isLoading.value = true
        getScope().launch {
            try {
                _faq.value = getService().getFAQ(getMedorgId()).categories
                // The error is cleared only on success. After a failure the previous categories
                // stay, and the error may be null if the exception has no message.
                _error.value = null
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
}
