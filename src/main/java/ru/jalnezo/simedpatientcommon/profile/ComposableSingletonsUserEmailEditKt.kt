/*
 * Provides two icon lambdas for email editing, an error marker and a clear glyph.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource

import ru.jalnezo.simedpatientcommon.R

/**
 * Image is used rather than Icon, so the drawable keeps its own colors with no tint applied.
 */
val userEmailErrorIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
        contentDescription = null
    )
}

/**
 * It is tinted with the black text color resource; the null contentDescription marks it
 * decorative.
 */
val userEmailClearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_close_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorBlackText)
    )
}
