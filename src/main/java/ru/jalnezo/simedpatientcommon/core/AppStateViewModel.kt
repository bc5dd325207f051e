/*
 * Holds navigation UI state as read-only StateFlows backed by private MutableStateFlows, so
 * observers can only read and every change goes through this class's methods. lockNavMenu switches
 * drawer gestures and the menu together and owns the lock message, while bottom bar visibility is
 * set separately.
 */
package ru.jalnezo.simedpatientcommon.core

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Общее состояние приложения.
 */
class AppStateViewModel(application: Application) : AndroidViewModel(application) {
    private val _navDrawerGesturesEnabled = MutableStateFlow(true)
    val navDrawerGesturesEnabled: StateFlow<Boolean> = _navDrawerGesturesEnabled.asStateFlow()

    private val _navMenuEnabled = MutableStateFlow(true)
    val navMenuEnabled: StateFlow<Boolean> = _navMenuEnabled.asStateFlow()

    private val _navLockMessage = MutableStateFlow<String?>(null)
    val navLockMessage: StateFlow<String?> = _navLockMessage.asStateFlow()

    private val _showBottomNavBar = MutableStateFlow(true)
    val showBottomNavBar: StateFlow<Boolean> = _showBottomNavBar.asStateFlow()

    fun setNavDrawerGesturesEnabled(on: Boolean) {
        _navDrawerGesturesEnabled.value = on
    }

    fun setNavMenuEnabled(on: Boolean) {
        _navMenuEnabled.value = on
    }

    /**
     * Independent of locking: lockNavMenu never changes this flag.
     */
    fun setShowBottomNavBar(on: Boolean) {
        _showBottomNavBar.value = on
    }

    /**
     * Блокирует навигацию (drawer, нижнее меню) и задаёт сообщение блокировки.
     */
    fun lockNavMenu(on: Boolean, lockMessage: String? = null) {
        // on=true disables both gestures and menu; on=false re-enables both, overriding any
        // earlier separate setNavMenuEnabled(false).
        _navDrawerGesturesEnabled.value = !on
        _navMenuEnabled.value = !on
        // Unlocking always clears the message, even if one is passed, so the text lives only as
        // long as the lock.
        _navLockMessage.value = if (on) lockMessage else null
    }
}
