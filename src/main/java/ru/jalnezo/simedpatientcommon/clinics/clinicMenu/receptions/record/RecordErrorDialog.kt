/*
 * Shows a record-creation error in a full-width dialog: a title from the create_record_error
 * string, the message beside a warning-coloured bar in a scrolling area, and an "Понятно" button.
 * Both the button and a dismiss request from outside the card call onDismiss.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.pagePadding

private val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Понятно",
        fontSize = 15.sp,
    )
}

@Composable
fun RecordErrorDialog(message: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the card's width follow pagePadding instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The card's height is capped at two thirds of the screen: a screen 900 dp high gives at
        // most 600 dp.
        Card(
            modifier = Modifier
                .pagePadding()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 2 / 3).dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                modifier = Modifier
                    .padding(
                        start = 15.dp,
                        top = 15.dp,
                        end = 15.dp,
                        bottom = 7.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
            ) {
                TextH3(text = stringResource(R.string.create_record_error))
                // weight with fill = false lets the message area shrink and scroll inside the
                // capped card, so the button below stays visible for long messages.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .weight(0.9F, false),
                    verticalArrangement = Arrangement.Top
                ) {
                    // IntrinsicSize.Min makes the row as tall as the message text, so the bar with
                    // fillMaxHeight matches the text's height.
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(5.dp)
                                .background(colorResource(id = R.color.colorWarning))
                        )
                        Text(
                            text = message,
                            color = colorResource(id = R.color.colorWarning)
                        )
                    }
                }

                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = colorResource(id = R.color.colorPrimary)
                    ),
                    content = okButtonLabel
                )
            }
        }
    }
}
