/*
 * Holds two step-marker composables that draw numbered circle drawables at 22 dp. Each is kept in
 * a top-level val, so its lambda is created once and then reused.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

/**
 * Draws the first-step drawable. The String argument is never read, so every call draws the same
 * image, and the null content description makes screen readers skip it.
 */
internal val firstStepIcon: @Composable (String) -> Unit =
    {
        Image(
            painter = painterResource(id = R.drawable.one_circled),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
    }

/**
 * Draws the second-step drawable at the same size as firstStepIcon, and it also ignores its String
 * argument.
 */
internal val secondStepIcon: @Composable (String) -> Unit =
    {
        Image(
            painter = painterResource(id = R.drawable.two_circled),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
    }
