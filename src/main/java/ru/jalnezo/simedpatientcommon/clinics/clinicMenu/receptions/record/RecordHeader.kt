package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * FontWeight.Normal replaces the weight the enclosing button's text style would otherwise apply.
 */
private val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Назад",
        fontWeight = FontWeight.Normal,
    )
}
