package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

/**
 * Measures content without showing it, then shows dependent, which gets the measured size. For
 * example a probe row holding the longest label gives the height that every real button then
 * takes.
 */
@Composable
fun MeasureViewSize(
    content: @Composable () -> Unit,
    dependent: @Composable (DpSize) -> Unit
) {
    SubcomposeLayout { constraints ->
        val probes = subcompose("content", content).map { it.measure(constraints) }
        val size = DpSize(
            (probes.maxOfOrNull { it.width } ?: 0).toDp(),
            (probes.maxOfOrNull { it.height } ?: 0).toDp()
        )
        val placeables = subcompose("dependent") { dependent(size) }.map { it.measure(constraints) }
        layout(
            constraints.constrainWidth(placeables.maxOfOrNull { it.width } ?: 0),
            constraints.constrainHeight(placeables.maxOfOrNull { it.height } ?: 0)
        ) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}
