/*
 * Holds the route the profile navigation should start from as a read-only StateFlow. It starts as
 * "profile", rememberDestination replaces it with any string, and resetDestination puts "profile"
 * back.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileNavigationModel(application: Application) : AndroidViewModel(application) {

    private val _startDestination = MutableStateFlow("profile")
    val startDestination: StateFlow<String> = _startDestination.asStateFlow()

    fun rememberDestination(dest: String) {
        _startDestination.value = dest
    }

    fun resetDestination() {
        _startDestination.value = "profile"
    }
}
