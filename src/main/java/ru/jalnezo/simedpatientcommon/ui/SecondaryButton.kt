package ru.jalnezo.simedpatientcommon.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * White button outlined and labelled in the primary color. The screens name the same inputs in
 * several ways, so each later name defaults to the earlier one: title to text, isEnabled to
 * enabled, iconRes to icon, iconId to iconRes and buttonImage to iconId.
 * isLoading asks for the loading indicator in place of the icon while the button is disabled
 * (a download or a request still running); an enabled button never shows it.
 */
@Composable
fun SecondaryButton(
    text: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    @DrawableRes icon: Int? = null,
    title: String = text,
    isEnabled: Boolean = enabled,
    @DrawableRes iconRes: Int? = icon,
    @DrawableRes iconId: Int? = iconRes,
    @DrawableRes buttonImage: Int? = iconId,
    onClick: () -> Unit
) {
    val showLoader = isLoading && !isEnabled
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = isEnabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colorResource(R.color.colorWhite),
            contentColor = colorResource(R.color.colorPrimary),
            disabledContainerColor = colorResource(R.color.colorWhite),
            disabledContentColor = colorResource(R.color.colorDisabled)
        ),
        border = BorderStroke(
            1.dp,
            colorResource(if (isEnabled) R.color.colorPrimary else R.color.colorDisabled)
        )
    ) {
        when {
            showLoader -> ButtonLoadingIndicator()
            buttonImage != null -> Icon(
                painter = painterResource(buttonImage),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }

        // The gap only separates a leading icon or loader from non-blank text.
        if ((showLoader || buttonImage != null) && title.isNotBlank()) {
            Spacer(Modifier.width(dimensionResource(R.dimen.default_control_padding)))
        }

        if (title.isNotEmpty()) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}
