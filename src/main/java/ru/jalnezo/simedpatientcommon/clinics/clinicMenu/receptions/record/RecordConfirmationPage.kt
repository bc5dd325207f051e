package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver fits the content slot of Material 3 buttons.
 */
private val changeTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Изменить",
        fontWeight = FontWeight.Normal,
    )
}
