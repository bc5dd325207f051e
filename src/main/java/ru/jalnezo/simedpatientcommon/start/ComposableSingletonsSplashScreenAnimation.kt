/*
 * Emits the splash logo image followed by the splash text image from one top-level composable
 * lambda that is created once, with no parent layout, so the calling scope decides how they are
 * arranged.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import ru.jalnezo.simedpatientcommon.R

@Suppress("UNUSED")
internal val splashScreenAnimationContent = @Composable {
    Image(
        painter = painterResource(R.drawable.splash_logo),
        contentDescription = null
    )
    Image(
        painter = painterResource(R.drawable.splash_text),
        contentDescription = null
    )
}
