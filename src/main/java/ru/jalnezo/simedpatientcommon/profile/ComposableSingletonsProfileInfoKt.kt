/*
 * Provides the profile info edit icon, drawn at 24 dp in the primary color.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

import ru.jalnezo.simedpatientcommon.R

/**
 * Arguments are positional in Icon's order: painter, contentDescription (null, so decorative),
 * modifier, then tint.
 */
val profileInfoEditIcon: @Composable () -> Unit = {
    Icon(
        painterResource(
            id = R.drawable.ic_edit,
        ),
        null,
        Modifier.size(24.dp),
        colorResource(id = R.color.colorPrimary)
    )
}
