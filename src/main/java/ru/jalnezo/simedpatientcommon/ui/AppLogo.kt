/*
 * Draws the app logo at the fixed size from the dimension resources. The drawable id is resolved
 * once from the current activity.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R

@Composable
fun AppLogo(modifier: Modifier = Modifier) {
    // The cast throws if no activity is present or it is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    // With no keys, the id lookup runs once and its result is reused across recompositions.
    val logoResourceId = remember { DataPathDefault.getAppLogoResourceId(context) }

    // The caller's modifier chains after the fixed size, and Fit keeps the image's aspect ratio
    // inside that box.
    Image(
        painter = painterResource(logoResourceId),
        contentDescription = null,
        modifier = Modifier
            .size(
                width = dimensionResource(R.dimen.app_logo_width),
                height = dimensionResource(R.dimen.app_logo_height)
            )
            .then(modifier),
        contentScale = ContentScale.Fit
    )
}
