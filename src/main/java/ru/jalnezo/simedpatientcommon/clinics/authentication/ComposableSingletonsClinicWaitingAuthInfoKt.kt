/*
 * Holds one composable lambda that draws a 40 dp loading indicator inside an animated-visibility
 * scope; as an internal var it can be reassigned within the module.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

@Suppress("unused")
object ComposableSingletonsClinicWaitingAuthInfoKt {
    internal var lambda: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
        LoadingIndicator(modifier = Modifier.size(40.dp))
    }
}
