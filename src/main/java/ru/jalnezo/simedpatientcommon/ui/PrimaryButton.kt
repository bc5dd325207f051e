/*
 * Compose buttons that share a loading and border behaviour. PrimaryButton and PrimaryButtonSmall
 * each keep a local flag that turns true only after isLoading has stayed true for 250 ms. They
 * disable themselves as soon as loading starts and put ButtonLoadingIndicator in place of the
 * leading icon. The border style comes from the bordered argument or, when that is null, from a
 * string resource. Bordered mode paints the button white with black content and draws the stroke
 * in the caller's container colour. PaymentButton wraps PrimaryButton with fixed payment colours
 * and no border.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    bordered: Boolean? = null,
    borderWidth: Dp = 2.dp,
    @DrawableRes iconRes: Int? = null,
    textSize: TextUnit = 14.sp,
    textAlign: TextAlign = TextAlign.Unspecified,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    onClick: () -> Unit
) {
    // Responds to the xml-based theming config by default
    val context = LocalContext.current
    // This flag is kept apart from isLoading, so a load that finishes within the delay never
    // flashes the loader.
    val isShowingLoader = remember { mutableStateOf(false) }
    // This is computed once on first composition. A null bordered falls back to the resource flag,
    // and only the exact string "1" turns the border on.
    val isBorderShown = remember {
        bordered
            ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    // The button is disabled as soon as isLoading is true, before the loader shows, so clicks
    // during the 250 ms wait are not accepted.
    val isButtonEnabled = enabled && !isLoading && !isShowingLoader.value


    // The effect is keyed on isLoading, so any change cancels the running one. For example, if
    // isLoading goes true and then back to false after 100 ms, the pending delay is cancelled and
    // the flag never becomes true.
    LaunchedEffect(isLoading) {
        if (!isLoading) {
            isShowingLoader.value = false
        } else {
            // Show the loader only after a short delay
            delay(250L)
            isShowingLoader.value = true
        }
    }

    // A loader or an icon resource both count as a leading element. This decides whether the
    // spacer below is added.
    val hasIcon = isShowingLoader.value || iconRes != null
    ElevatedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = isButtonEnabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = if (isBorderShown) {
            // In bordered mode the fill becomes white and the text black. The original
            // containerColor is still used as the stroke colour below.
            colors.copy(
                containerColor = colorResource(R.color.colorWhite),
                contentColor = Color.Black
            )
        } else {
            colors
        },
        elevation = ButtonDefaults.elevatedButtonElevation(
            defaultElevation = 3.dp
        ),
        border = if (isBorderShown) {
            // The stroke uses the caller's containerColor while enabled (primary by default) and
            // disabledContentColor otherwise, for example while loading.
            BorderStroke(
                borderWidth,
                if (isButtonEnabled) colors.containerColor else colors.disabledContentColor
            )
        } else {
            null
        }
    ) {
        // The loader takes precedence over iconRes, so the icon is hidden while loading.
        when {
            isShowingLoader.value -> ButtonLoadingIndicator()
            iconRes != null -> {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }
        }

        // The gap is added only when there is both a leading element and non-blank text. An
        // icon-only button with "" text gets no gap.
        if (hasIcon && text.isNotBlank()) {
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
        }

        Text(
            text = text,
            fontSize = textSize,
            fontWeight = FontWeight.Normal,
            textAlign = textAlign
        )
    }
}

@Composable
fun PrimaryButtonSmall(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    bordered: Boolean? = null,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    textAlign: TextAlign = TextAlign.Unspecified,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // Responds to the xml-based theming config by default
    val context = LocalContext.current
    val isShowingLoader = remember { mutableStateOf(false) }
    val isBorderShown = remember {
        bordered
            ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    val isButtonEnabled = enabled && !isLoading && !isShowingLoader.value

    LaunchedEffect(isLoading) {
        if (!isLoading) {
            isShowingLoader.value = false
        } else {
            // Show the loader only after a short delay
            delay(250L)
            isShowingLoader.value = true
        }
    }

    // Setting a small non-zero minimum first stops the button's larger default minimum size from
    // applying. The padding below then sets the compact size, and the caller's modifier, chained
    // after, can still impose its own.
    Button(
        onClick = onClick,
        modifier = Modifier.defaultMinSize(
            minWidth = 1.dp,
            minHeight = 1.dp
        ).then(modifier),
        enabled = isButtonEnabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = if (isBorderShown) {
            colors.copy(
                containerColor = colorResource(R.color.colorWhite),
                contentColor = Color.Black
            )
        } else {
            colors
        },
        border = if (isBorderShown) {
            // Unlike PrimaryButton, the stroke width here is fixed at 1.dp and cannot be passed
            // in.
            BorderStroke(
                1.dp,
                if (isButtonEnabled) colors.containerColor else colors.disabledContentColor
            )
        } else {
            null
        },
        contentPadding = PaddingValues(
            horizontal = 15.dp,
            vertical = 7.5.dp

        )
    ) {
        // The leading content is a caller-supplied composable rather than a drawable resource, and
        // the loader still replaces it.
        when {
            isShowingLoader.value -> ButtonLoadingIndicator()
            icon != null -> icon()
        }

        // This is the same spacer rule as in PrimaryButton, with the loader or icon counted as the
        // leading element.
        if (text.isNotBlank() && (isShowingLoader.value || icon != null)) {
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
        }

        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            textAlign = textAlign
        )
    }
}

@Composable
fun PaymentButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Passing bordered = false skips the resource lookup, so this button is always filled with the
    // payment colour.
    PrimaryButton(
        text,
        modifier,
        enabled = enabled,
        bordered = false,
        onClick = onClick,
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = colorResource(R.color.colorPayButton),
            contentColor = colorResource(R.color.colorWhite)
        )
    )
}
