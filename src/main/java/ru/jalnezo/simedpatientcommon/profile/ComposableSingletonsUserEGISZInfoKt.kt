/*
 * Builds the helper tooltip for the user EGISZ info, which is a rich tooltip on a gray background
 * whose body is the helper text lambda.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R

val userEgiszHelperText: @Composable (() -> Unit) = {
    Text(stringResource(id = R.string.user_egisz_helper_text))
}

/**
 * Colors are built inside the lambda because colorResource must run during composition; the
 * TooltipScope receiver lets this lambda be passed as tooltip content.
 */
val userEgiszTooltip: @Composable (TooltipScope.() -> Unit) = {
    val colors = TooltipDefaults.richTooltipColors(
        containerColor = colorResource(R.color.colorBackgroundGray)
    )

    RichTooltip(
        colors = colors,
        text = userEgiszHelperText
    )
}
