/*
 * Adds a modifier that paints a linear gradient behind the content at an angle given in degrees.
 * The gradient runs through the box's centre, from one edge to the opposite one.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun Modifier.gradientBackground(
  colors: List<Color>,
  angle: Float = 0f
) = then(
  Modifier.drawBehind {
    val angleRad = angle / 180f * PI
    val x = cos(angleRad).toFloat()
    val y = sin(angleRad).toFloat()

    // This is half the diagonal, so the centre plus this length in any direction lands on or
    // outside the box before clamping. For example, with a width of 300 and a height of 400, the
    // radius is 250. At angle 0 the offset is (400, 200), which clamps to (300, 200).
    val radius = sqrt(size.width .pow(2) + size.height .pow(2)) / 2f
    val offset = center + Offset(x * radius, y * radius)

    // point on the edge of the area in the gradient direction, y measured from the bottom
    val startOffset = Offset(
      min(offset.x.coerceAtLeast(0f), size.width),
      size.height - min(offset.y.coerceAtLeast(0f), size.height)
    )

    // The start point is end mirrored through the centre, so the example runs from (0, 200) to
    // (300, 200). Because y is flipped, 90 degrees runs from bottom to top.
    drawRect(
      Brush.linearGradient(
        colors = colors,
        start = Offset(size.width, size.height) - startOffset,
        end = startOffset
      ),
      size = size
    )
  }
)
