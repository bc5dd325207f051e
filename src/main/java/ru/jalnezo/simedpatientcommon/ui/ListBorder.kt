/*
 * Draws a full-width horizontal rule 1 dp tall, filled with the disabled color and given a 3 dp
 * elevation shadow. It takes no parameters, so callers can place it but cannot change its size or
 * color.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun ListBorder() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colorResource(R.color.colorDisabled))
            .shadow(elevation = 3.dp)
    )
}
