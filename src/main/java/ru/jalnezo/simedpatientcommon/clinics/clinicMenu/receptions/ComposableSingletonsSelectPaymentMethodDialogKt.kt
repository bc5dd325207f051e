/*
 * Holds two reusable composable icon lambdas as mutable JVM fields, and neither icon has a content
 * description. One is a check icon tinted with the primary color. The other is a 24dp question
 * icon tinted with the disabled color.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsSelectPaymentMethodDialogKt {
    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed directly as
     * AnimatedVisibility content.
     */
    @JvmField
    var checkIcon: @Composable AnimatedVisibilityScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_check_24),
            contentDescription = null,
            tint = colorResource(id = R.color.colorPrimary)
        )
    }

    @JvmField
    var questionIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_nav_question), null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorDisabled)
        )
    }
}
