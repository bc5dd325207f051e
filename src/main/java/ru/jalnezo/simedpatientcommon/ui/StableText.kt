package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Text whose size does not follow the system font scale: size and height (line height) are given
 * as sp numbers and drawn as they would be at font scale 1, e.g. size = 14 stays 14 dp high.
 */
@Composable
fun StableText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: Int,
    height: Int,
    textAlign: TextAlign? = null
) {
    val density = LocalDensity.current
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = with(density) { size.dp.toSp() },
        lineHeight = with(density) { height.dp.toSp() },
        textAlign = textAlign
    )
}
