package ru.jalnezo.simedpatientcommon.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

class ColorUtils {
    companion object {
        /**
         * Mixes the color with white: factor 0 keeps it, 1 gives white, 0.3f moves it 30% of the
         * way. Alpha is kept.
         */
        fun lightenColor(color: Color, factor: Float): Color {
            return lerp(color, Color.White.copy(alpha = color.alpha), factor)
        }
    }
}
