/*
 * Provides three spinners built on CircularProgressIndicator, each with a transparent track so
 * only the moving arc shows. There is a primary-colored one with a 3 dp stroke, a full-screen
 * wrapper that centers a 40 dp copy of it, and a fixed 16 dp gray one with a thinner stroke.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * The default modifier only sets 16 dp. Passing any modifier replaces it, so a caller's modifier
 * must set a size itself.
 */
@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier.size(16.dp)
) {
    CircularProgressIndicator(
        modifier = modifier,
        color = colorResource(R.color.colorPrimary),
        strokeWidth = 3.dp,
        trackColor = Color.Transparent
    )
}

@Composable
fun FullScreenLoadingIndicator(
    blurBackground: Boolean = true
) {
    // When blurBackground is true, the area is covered with half-transparent white rather than
    // really blurred. When false, the content behind stays fully visible.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (blurBackground)
                    Modifier.background(Color.White.copy(alpha = 0.5f)) else
                    Modifier
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LoadingIndicator(modifier = Modifier.size(40.dp))
    }
}

@Composable
fun ButtonLoadingIndicator() {
    // It has no modifier parameter, so its 16 dp size, gray color and 2 dp stroke cannot be
    // changed by callers.
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = Color.Gray,
        strokeWidth = 2.dp,
        trackColor = Color.Transparent
    )
}
