/*
 * Holds a composable lambda that renders a fixed sample string through PlaceholderText.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

val identityDocumentPlaceholderText: @Composable () -> Unit = { PlaceholderText("123-456-789 01") }
