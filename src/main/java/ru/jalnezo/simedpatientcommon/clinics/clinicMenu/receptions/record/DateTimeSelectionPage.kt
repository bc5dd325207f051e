package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

/**
 * Top-level, so one instance is reused across recompositions. With a null description, screen
 * readers skip the icon, so any label must come from the enclosing control.
 */
private val arrowLeftIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_left),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
}

private val arrowRightIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_right),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
}
