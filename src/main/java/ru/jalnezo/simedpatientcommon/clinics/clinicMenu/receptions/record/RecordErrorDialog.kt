package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * File-private, so the same-named label elsewhere in the package does not clash.
 */
private val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Понятно",
        fontSize = 15.sp,
    )
}
