/*
 * Holds one shared composable lambda that draws the default right-arrow icon with no content
 * description, so every use gets the same instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWorkerItemKt {
    val arrowIcon: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowRight, null)
    }
}
