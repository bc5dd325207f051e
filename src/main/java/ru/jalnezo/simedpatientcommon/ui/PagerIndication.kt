/*
 * Draws a row of dots for a pager, one per page, reading only the PagerState, so the dots
 * recompose as the current page changes. The dot whose index equals state.currentPage takes the
 * active color and all others the inactive one.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

//Индикация для pager
@Composable
fun PagerIndication(
    state: PagerState,
    modifier: Modifier = Modifier,
    inactiveColor: Color = colorResource(R.color.colorBorder),
    activeColor: Color = colorResource(R.color.colorBlackText),
) {

    // With zero or one page nothing is drawn, so a pager with a single page shows no dots.
    if (state.pageCount > 1)
        // The caller's modifier follows the full-width setting, and the dots stay centered
        // horizontally.
        Row(
            Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .then(modifier),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // iteration runs from 0 until pageCount; with three pages and currentPage 1, only the
            // middle dot is active.
            repeat(state.pageCount) { iteration ->
                val color = if (state.currentPage == iteration) activeColor else inactiveColor
                // Each dot is 6.dp inside 2.dp padding, so neighbouring dots are 4.dp apart and
                // the row is 10.dp tall; clipping before the background makes the fill circular.
                Box(
                    modifier = Modifier
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(color)
                        .size(6.dp)
                )
            }
        }

}
