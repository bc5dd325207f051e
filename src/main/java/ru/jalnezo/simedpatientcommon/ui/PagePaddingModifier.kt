/*
 * Modifier extensions that pad the left and right edges with the page_horizontal_padding dimension
 * resource and take the vertical padding from the caller; Page uses them with zero vertical
 * padding.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

//Отступ от макета
@Composable
fun Modifier.pagePadding(
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
) = this.padding(
    start = dimensionResource(R.dimen.page_horizontal_padding),
    top = top,
    end = dimensionResource(R.dimen.page_horizontal_padding),
    bottom = bottom,
)

/**
 * One value sets both top and bottom, e.g. vertical = 8.dp gives 8.dp above and below.
 */
@Composable
fun Modifier.pagePadding(vertical: Dp) = this.padding(
    start = dimensionResource(R.dimen.page_horizontal_padding),
    top = vertical,
    end = dimensionResource(R.dimen.page_horizontal_padding),
    bottom = vertical,
)
