package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Density

/**
 * Lays the items out from the top, and the last one (the back button) at the bottom when the
 * list is shorter than the screen.
 */
class StickLastToBottomArrangement : Arrangement.Vertical {
    override fun Density.arrange(totalSize: Int, sizes: IntArray, outPositions: IntArray) {
        var y = 0
        sizes.forEachIndexed { index, size ->
            outPositions[index] = y
            y += size
        }
        if (sizes.isNotEmpty() && y < totalSize) {
            outPositions[sizes.lastIndex] = totalSize - sizes.last()
        }
    }
}
