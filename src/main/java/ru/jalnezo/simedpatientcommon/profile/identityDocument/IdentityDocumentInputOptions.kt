/*
 * Holds the settings for one identity-document input form: which fields are required, optional
 * length limits, visual masks, input filters, placeholders and keyboard options. By default only
 * the number is required, all lengths are null, and the issue-date filter is the one built by
 * StringUtils.createNumericInputFilter(8).
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.VisualTransformation
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Each validator maps a string to a string, so it returns reworked text rather than a pass or fail
 * result. The defaults hand text back unchanged, except the issue-date one. As a data class,
 * copy() can change single settings and keep the rest.
 */
data class IdentityDocumentInputOptions(
    val serialRequired: Boolean = false,
    val numberRequired: Boolean = true,
    val issuedByRequired: Boolean = false,
    val serialLength: Int? = null,
    val numberLength: Int? = null,
    val issuedByLength: Int? = null,
    val issuerCodeLength: Int? = null,
    val serialMask: VisualTransformation = VisualTransformation.None,
    val numberMask: VisualTransformation = VisualTransformation.None,
    val serialValidator: (String) -> String = { it },
    val numberValidator: (String) -> String = { it },
    val issueDateValidator: (String) -> String = StringUtils.createNumericInputFilter(8),
    val issuerCodeValidator: (String) -> String = { it },
    val serialPlaceholder: @Composable () -> Unit = { Text(text = "Серия") },
    val numberPlaceholder: @Composable () -> Unit = { Text(text = "Номер") },
    val serialKeyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    val numberKeyboardOptions: KeyboardOptions = KeyboardOptions.Default
)
