/*
 * Draws a numeric PIN keypad: a three-column grid of digits 1 to 9, then a bottom row holding
 * optional caller content, the digit 0 and a backspace icon. Each digit key passes its own label
 * to onPress, while the backspace key calls onEdit with no argument. All keys share one unbounded
 * ripple radius derived from the screen width, and every slot takes weight(1f) so the cells in a
 * row split the width equally.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.jalnezo.simedpatientcommon.R

@Composable
private fun PinButton(
    text: String,
    onPress: (String) -> Unit,
    radius: Dp,
    modifier: Modifier = Modifier,
) {
    // The click area wraps the 10dp vertical padding, so the touch target is taller than the
    // glyph; onClick sends the displayed text, so the caller receives strings "0" to "9".
    Text(
        text = text,
        modifier = Modifier
            .clickable(
                interactionSource = null,
                indication = ripple(bounded = false, radius = radius),
                onClick = { onPress.invoke(text) },
            )
            .padding(vertical = 10.dp)
            .then(modifier),
        color = colorResource(id = R.color.pinlockTextColor),
        fontSize = 30.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun EditButton(
    onEdit: () -> Unit,
    radius: Dp,
    modifier: Modifier = Modifier,
) {
    // The Box centres the backspace icon inside whatever size the caller's modifier gives it, here
    // the full row height.
    Box(
        modifier = Modifier
            .clickable(
                interactionSource = null,
                indication = ripple(bounded = false, radius = radius),
                onClick = onEdit,
            )
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_backspace_grey600_24dp),
            contentDescription = null,
            tint = colorResource(id = R.color.pinlockTextColor),
        )
    }
}

@Composable
fun PinKeyboard(
    onPress: (String) -> Unit,
    onEdit: () -> Unit,
    leftContent: @Composable (() -> Unit)? = null,
) {
    val configuration = LocalConfiguration.current
    // screenWidthDp is read from the current configuration, so the radius follows rotation and
    // window resizes.
    val screenWidth = configuration.screenWidthDp
    // Ripple radius of the buttons scales with the screen width
    val btnRadius = remember(screenWidth) {
        (abs(screenWidth) / 12).dp
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With maxItemsInEachRow = 3 the nine keys wrap into three rows of three, and weight(1f)
        // shares what is left after the 15dp gaps equally among the keys of a row.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            maxItemsInEachRow = 3,
        ) {
            for (num in 1..9) {
                PinButton(
                    text = num.toString(),
                    onPress = onPress,
                    radius = btnRadius,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (leftContent != null) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    leftContent()
                }
            } else {
                // The empty weighted spacer keeps 0 in the middle slot when no left content is
                // given.
                Spacer(Modifier.weight(1f))
            }

            PinButton(
                text = "0",
                onPress = onPress,
                radius = btnRadius,
                modifier = Modifier.weight(1f),
            )

            EditButton(
                onEdit = onEdit,
                radius = btnRadius,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
    }
}
