/*
 * Lays out a full-screen white page column with the shared horizontal page padding and a click
 * handler that does nothing, so taps on empty parts of the page are consumed instead of reaching
 * whatever is drawn underneath.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The content lambda runs in a ColumnScope and is laid out starting from the left edge, using the
 * caller's vertical arrangement.
 */
@Composable
fun Page(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit
) {

    //Блокируем нажатия
    val interactionSource = remember { MutableInteractionSource() }

    // The caller's modifier is chained after the padding and click handling, so anything it adds
    // applies inside the padded, click-consuming area; the indication is null, so taps show no
    // ripple.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pagePadding()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {}
            )
            .then(modifier),
        verticalArrangement = verticalArrangement,
        content = content,
        horizontalAlignment = Alignment.Start
    )

}
