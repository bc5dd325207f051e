/*
 * Draws an informational card with a title, a close button, a message, an action button and a tip
 * icon over a vertical gradient in the primary color. ClosableBanner wraps Banner and keeps one
 * piece of state, showDialog. Tapping the close icon sets that flag, which shows a confirmation
 * dialog instead of closing right away. The dialog's answer is passed to the caller as a Boolean
 * through onClose.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

@Composable
fun Banner(
    title: String,
    message: String,
    buttonText: String,
    onClose: () -> Unit,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card's container is transparent so the gradient painted on the inner Column shows
    // through. The white content color becomes the default for Text and Icon children that set no
    // color of their own.
    ElevatedCard(
        shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius)),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
            contentColor = colorResource(R.color.colorWhite)
        )
    ) {
        // The caller's modifier is applied to this Column, not to the card, so any size the caller
        // sets also sizes the gradient area. SpaceBetween only spreads the rows apart when the
        // Column is taller than its content.
        Column(
            modifier = modifier
                .background(
                    Brush.verticalGradient(
                        listOf(
                            ColorUtils.lightenColor(colorResource(R.color.colorPrimary), 0.1f),
                            colorResource(R.color.colorPrimary)
                        )
                    ),
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius)),
                )
                .padding(
                    start = 10.dp, top = 10.dp, end = 10.dp, bottom = 14.dp
                ),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The title is the only weighted child in this Row, so it takes all the width left
                // after the 32dp button. The 0.9 value has no effect unless another weight is
                // added. A long title is cut to one line with an ellipsis.
                Text(
                    text = title,
                    modifier = Modifier.weight(0.9f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Lets the close button be smaller than the minimum touch target
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    IconButton(
                        onClick = { onClose() },
                        modifier = Modifier.size(32.dp)
                    ) {
                        // A null contentDescription means screen readers announce no label for the
                        // close action.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_close),
                            contentDescription = null
                        )
                    }
                }
            }
            // minLines = 2 reserves two lines of height even for a one-line message, which keeps
            // the banner's height steady. The 32dp end padding equals the tip icon's size.
            Text(
                text = message,
                modifier = Modifier.padding(
                    start = 0.dp, top = 10.dp, end = 32.dp, bottom = 14.dp
                ),
                fontSize = 15.sp,
                minLines = 2
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The button takes 45% of the row's width. Its trailing lambda forwards the click
                // to onAccept.
                SecondaryButton(
                    text = buttonText, modifier = Modifier.fillMaxWidth(0.45f)
                ) {
                    onAccept()
                }
                Icon(
                    painter = painterResource(id = R.drawable.ic_tip),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = colorResource(R.color.colorWhite)
                )
            }
        }
    }
}

@Composable
fun ClosableBanner(
    title: String,
    message: String,
    buttonText: String,
    onClose: (Boolean) -> Unit,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Because this uses remember and not rememberSaveable, the open dialog is lost if the
    // composable is recreated, for example on a configuration change.
    var showDialog by remember { mutableStateOf(false) }
    if (showDialog) {
        // Accepting "keep showing this" calls onClose(false), and cancelling calls onClose(true).
        // Dismissing the dialog only hides it and does not call onClose, so the banner stays.
        ConfirmationDialog(
            title = null,
            message = "Показывать в дальнейшем данную информацию?",
            onAccept = { showDialog = false; onClose(false) },
            onCancel = { showDialog = false; onClose(true) },
            onDismiss = { showDialog = false }
        )
    }
    // Only onClose is intercepted here; onAccept goes to Banner unchanged.
    Banner(
        title = title,
        message = message,
        buttonText = buttonText,
        onClose = { showDialog = true },
        onAccept = onAccept,
        modifier = modifier
    )
}
