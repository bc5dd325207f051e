/*
 * Draws the closed part of an exposed dropdown: a single-line, padded, transparent TextEdit that
 * shows value, or the placeholder when one is given. Its trailing arrow follows expanded, and the
 * field serves as the menu's anchor.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * It must be called inside ExposedDropdownMenuBoxScope for menuAnchor. PrimaryNotEditable makes
 * the field open the menu when tapped instead of taking typed input.
 */
@Composable
fun ExposedDropdownMenuBoxScope.DropdownTextEdit(
    value: String,
    placeholder: String?,
    expanded: Boolean
) {
    // The field is read-only: edits are discarded and the text changes only when the caller passes
    // a new value.
    TextEdit(
        value = value,
        onValueChange = {},
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
            .fillMaxWidth(),
        backgroundColor = Color.Transparent,
        verticalAlignment = Alignment.CenterVertically,
        singleLine = true,
        placeholder = placeholder?.let { { PlaceholderText(text = it) } },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        contentPadding = PaddingValues(10.dp)
    )
}
