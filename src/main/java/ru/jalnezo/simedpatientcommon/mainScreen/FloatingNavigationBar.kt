/*
 * Draws a floating, bordered bar with one icon-and-label button for each entry in
 * bottomBarDestinations, in list order. FloatingNavigationBar walks that list and builds each
 * button through NavigationBarButton. The label comes from the paired string resource and the icon
 * from the destination's iconId. A tap hands that destination to the navigateTo callback, and the
 * bar keeps no state of its own.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Pairs each label resource with its destination; list order is the left-to-right button order, so
 * adding an entry here adds a button.
 */
private val bottomBarDestinations = listOf(
    R.string.bottom_bar_nav_emr to TopLevelDestination.EMR,
    R.string.bottom_bar_nav_profile to TopLevelDestination.PROFILE,
    R.string.bottom_bar_nav_receptions to TopLevelDestination.RECEPTIONS,
    R.string.bottom_bar_nav_faq to TopLevelDestination.FAQ,
)

@Composable
fun NavigationBarButton(
    @StringRes textRes: Int,
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 10.dp padding counts as part of the tap area; the
    // caller's modifier is appended after both.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(10.dp)
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,

    ) {
        // contentDescription is null, so the Text label below is the only accessible name for the
        // button.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = colorResource(R.color.colorPrimary)
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = stringResource(textRes),
            color = colorResource(R.color.colorPrimary),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )

    }
}

@Composable
fun FloatingNavigationBar(
    navigateTo: (destination: TopLevelDestination) -> Unit
) {
    // The Surface draws rounded corners sized by button_border_radius, and the 2.dp primary-colour
    // border plus the 5.dp shadow set the bar apart from the content behind it.
    Surface(
        modifier = Modifier
            .pagePadding(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        color = colorResource(R.color.colorWhite),
        tonalElevation = 5.dp, // Добавляет "парящий" эффект
        shadowElevation = 5.dp,
        border = BorderStroke(2.dp, colorResource(R.color.colorPrimary)),
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every button gets weight(1f) inside the Row, so the four shown entries split the bar
            // width equally, a quarter each.
            bottomBarDestinations.forEach { (textRes, topLevelDestination) ->
                NavigationBarButton(
                    textRes = textRes,
                    iconRes = topLevelDestination.iconId,
                    modifier = Modifier.weight(1f)
                ) {
                    // The lambda captures this iteration's destination, so each button reports its
                    // own target.
                    navigateTo(topLevelDestination)
                }
            }
        }
    }
}
