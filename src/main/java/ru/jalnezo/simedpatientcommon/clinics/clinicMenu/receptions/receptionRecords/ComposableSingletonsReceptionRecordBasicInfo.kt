/*
 * Provides a fixed button label whose literal text comes from no string resource, so it does not
 * follow the device locale.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val fillButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Заполнить") }
