/*
 * Trims a fixed margin from each side of a composable's measured size and shifts its content so
 * the trim is shared between opposite edges.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

fun Modifier.crop(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) = layout { measurable, constraints ->
    // Перевод в пиксели с отбрасыванием дробной части
    fun Dp.toPxInt() = toPx().toInt()

    val placeable = measurable.measure(constraints)
    // For example, a 100px-wide child with horizontal equal to 10px reports 80px. The result is
    // clamped so it never goes negative.
    layout(
        width = (placeable.width - (horizontal * 2f).toPxInt()).coerceAtLeast(0),
        height = (placeable.height - (2f * vertical).toPxInt()).coerceAtLeast(0)
    ) {
        // A negative offset moves the content up and left by one margin, centring the reduced box.
        placeable.placeRelative(-horizontal.toPx().toInt(), -vertical.toPx().toInt())
    }
}
