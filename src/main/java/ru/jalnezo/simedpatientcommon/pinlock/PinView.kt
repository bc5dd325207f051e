/*
 * Shows PIN entry progress as a row of circular dots. Each dot is filled and outlined in the
 * primary color once the PIN reaches it, otherwise gray, and both colors fade over 200 ms when the
 * PIN grows or shrinks.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/** Row of [count] dots; the first `pin.length` of them are filled. */
@Composable
fun PinView(pin: String, count: Int = 4) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A PIN longer than count still shows only count dots, and a count of zero or less draws
        // an empty row.
        for (i in 0 until count) {
            // Dot i is filled once at least i+1 characters are entered, so pin "12" with count 4
            // fills dots 0 and 1.
            val isColored = pin.length > i
            val background by animateColorAsState(
                colorResource(if (isColored) R.color.colorPrimary else R.color.pinlockLightGray),
                animationSpec = tween(200),
                label = "background"
            )
            val borderColor by animateColorAsState(
                colorResource(if (isColored) R.color.colorPrimary else R.color.pinlockDarkGray),
                animationSpec = tween(200),
                label = "border"
            )
            Box(
                Modifier.size(24.dp)
                    .background(background, CircleShape)
                    .border(1.dp, borderColor, CircleShape)
            )
        }
    }
}
