/*
 * Supplies composable hint lambdas for the serial and number fields: a descriptive pair and an
 * example-value pair. getInputOptions uses the example pair for PassportRF.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object IdentityDocumentEditViewModelComposables {
    val serialPlaceholder: @Composable () -> Unit = {
        PlaceholderText("серия документа")
    }

    val numberPlaceholder: @Composable () -> Unit = {
        PlaceholderText("номер документа")
    }

    val serialExample: @Composable () -> Unit = {
        PlaceholderText("12 34")
    }

    val numberExample: @Composable () -> Unit = {
        PlaceholderText("123456")
    }
}
