/*
 * Draws the app's LoadingIndicator at a fixed 40 dp square, as the progress mark shown while the
 * clinic's reply is awaited.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

/** Индикатор ожидания ответа клиники. */
@Composable
fun ProgressAuth() {
    LoadingIndicator(modifier = Modifier.size(40.dp))
}
