/*
 * Holds an OK label read from string resources and an info icon tinted with the primary color
 * resource.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R

/**
 * The RowScope receiver lets this label fill a Material3 button's content slot.
 */
internal val okButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(R.string.ok)) }

/**
 * The null contentDescription marks the icon as decorative, so screen readers skip it.
 */
internal val infoIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            tint = colorResource(R.color.colorPrimary),
            imageVector = Icons.Default.Info,
            contentDescription = null
        )
    }
