/*
 * Provides the review field's hint through PlaceholderText, using literal text rather than a
 * localized resource.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal val reviewPlaceholder: @Composable () -> Unit =
    @Composable { PlaceholderText("Введите отзыв о посещении") }
