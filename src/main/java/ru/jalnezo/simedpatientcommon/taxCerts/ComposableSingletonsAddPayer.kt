package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Sample number shown as placeholder text in the payer input.
 */
internal val addPayerPlaceholderLambda: @Composable () -> Unit = {
    PlaceholderText(placeholderText = "1234 567890 12")
}
