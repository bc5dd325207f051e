/*
 * Writes a confirmed record date into Compose state, either at once or after a half-second
 * suspending delay.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun setConfirmedRecordDateDelayed(
    value: String,
    confirmedRecordDate: MutableState<String?>,
) {
    // If the calling coroutine is cancelled during this wait, the date is never written.
    delay(500L)
    setConfirmedRecordDate(confirmedRecordDate, value)
}

fun setConfirmedRecordDate(confirmedRecordDate: MutableState<String?>, value: String) {
    confirmedRecordDate.value = value
}
