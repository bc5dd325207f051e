package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState

/**
 * Сброс состояния готовности при входе на экран
 *
 * @param isReadyState State готовности записей
 */
fun resetReadyState(
    isReadyState: MutableState<Boolean>,
) {
    // Сбрасываем состояние
    isReadyState.value = false
}
