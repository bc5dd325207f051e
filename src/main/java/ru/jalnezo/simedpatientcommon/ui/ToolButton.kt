/*
 * Shows a clickable icon button tinted with the primary colour, drawn from either an ImageVector
 * or a Painter.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun ToolButton(
    onClick: () -> Unit,
    vector: ImageVector? = null,
    painter: Painter? = null,
    modifier: Modifier = Modifier.size(32.dp),
    enabled: Boolean = true
) {
    // The modifier goes to the inner Icon rather than to the IconButton, so it sizes the glyph
    // (32dp by default) while the button keeps its own touch area.
    IconButton(
        onClick = onClick,
        enabled = enabled
    ) {
        // When both sources are given, vector wins; when neither is given, the button still
        // responds to clicks but shows nothing.
        if (vector != null)
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = modifier,
                tint = colorResource(id = R.color.colorPrimary)
            )
        else if (painter != null)
            Icon(
                painter = painter,
                contentDescription = null,
                modifier = modifier,
                tint = colorResource(id = R.color.colorPrimary)
            )
    }
}
