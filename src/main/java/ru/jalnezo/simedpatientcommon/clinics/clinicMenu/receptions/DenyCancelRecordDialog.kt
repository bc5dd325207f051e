/*
 * Shows a dialog telling the patient that a record cannot be cancelled in the app, and offers
 * buttons to phone or open Telegram instead. The dialog body depends on the mode: a too-late
 * notice, with the hour count and its Russian plural form, or a notice that this doctor does not
 * allow it. Before drawing, the dialog builds the list of button captions and asks the font-size
 * helper for one size that fits them side by side. Both buttons use that size. Each button runs
 * its own callback and then closes the dialog.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Picks the form from the last digit, except 11-14 which always take "часов", e.g. 2 -> "часа", 5 -> "часов".
 */
private fun pluralHours(hours: Int): String {
    // For example, 21 takes "час" because 21 is outside 11..14 and ends in 1, while 111 takes
    // "часов" because 111 % 100 is 11.
    return if (hours % 100 in 11..14) "часов" else when (hours % 10) {
        1 -> "час"
        2, 3, 4 -> "часа"
        else -> "часов"
    }
}

/**
 * Starts at 14 sp and measures every caption in bold, shrinking the size by 10% until the widest
 * caption is narrower than the width left for each button. A single caption, or none, returns 14
 * sp without measuring. The result is recomputed only when the captions list changes.
 */
@Composable
fun calculatePrimaryButtonFontSizeForRow(
    sidePadding: Dp,
    captions: List<String>,
    minSize: TextUnit = 8.sp
): TextUnit {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val fontSize = 14.sp
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp

    return remember(captions) {
        if (captions.size < 2) {
            return@remember fontSize
        }

        // Width left for the caption of each button in the row
        val width = with(density) {
            val fullWidth = screenWidth.toPx() - sidePadding.toPx()
            // With two captions this takes 68 dp off the width.
            val horizontalSpaces = (captions.size * 34).dp.toPx()

            val padding = with(ButtonDefaults.ContentPadding) {
                // The start padding is counted twice per button, once for each side, and is always
                // read for left-to-right layout.
                calculateStartPadding(LayoutDirection.Ltr) * (captions.size * 2)
            }.toPx()

            val spaceForButtons = fullWidth - horizontalSpaces - padding

            // For example, a 400 dp screen with 90 dp side padding and two captions leaves (400 −
            // 90 − 68 − 4 × start padding) / 2 per caption, converted to pixels.
            spaceForButtons / captions.size
        }

        var currentSize = fontSize

        // If no size fits, the loop stops at the first size at or below minSize. From 14 sp and
        // the default 8 sp, it returns about 7.44 sp after six steps.
        while (currentSize > minSize) {
            val style = TextStyle(
                fontSize = currentSize,
                fontWeight = FontWeight.Bold
            )

            val maxWidth = captions.maxOf { caption ->
                textMeasurer.measure(
                    text = caption,
                    style = style
                ).size.width
            }

            // The check is strict, so a caption exactly as wide as the space counts as not
            // fitting.
            if (maxWidth < width) {
                return@remember currentSize
            }

            currentSize = currentSize * 0.9
        }

        return@remember currentSize
    }
}

/**
 * Buttons appear in a row: the phone button always, and the Telegram button only when onTelegram
 * is given.
 */
@Composable
fun DenyCancelRecordDialog(
    mode: DenyCancelDialogMode,
    hours: Int,
    note: String? = null,
    onDismiss: () -> Unit,
    onPhoneCall: () -> Unit,
    onTelegram: (() -> Unit)? = null,
) {
    val sidePadding = 90.dp
    val context = LocalContext.current
    // The captions come from the same string resources the buttons display, so the measured text
    // matches the shown text. Without Telegram the list has one entry, and the font stays at 14
    // sp.
    val captions = remember(onTelegram) {
        buildList {
            add(context.getString(R.string.phone_call))
            if (onTelegram != null) {
                add(context.getString(R.string.open_telegram))
            }
        }
    }
    val buttonFontSize = calculatePrimaryButtonFontSizeForRow(sidePadding, captions)

    // Turning off the platform default width lets the card's pagePadding set the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier.pagePadding(),
            shape = AlertDialogDefaults.shape,
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            )
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                TextH3(
                    text = "Отмена записи"
                )

                // Any other mode shows only the title and the buttons.
                if (mode == DenyCancelDialogMode.Time) {
                    PrimaryText(
                        text = "Отменить запись позднее, чем за $hours ${pluralHours(hours)} до приема, через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
                    )
                } else if (mode == DenyCancelDialogMode.Worker) {
                    PrimaryText(
                        text = "Отменить запись к этому врачу через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The phone button takes a weighted share only when a second button shares the
                    // row. Alone, it keeps its natural width and is centred.
                    PrimaryButton(
                        text = stringResource(R.string.phone_call),
                        modifier = if (onTelegram != null) Modifier.weight(1f) else Modifier,
                        iconRes = R.drawable.ic_phone,
                        textSize = buttonFontSize,
                        onClick = {
                            onPhoneCall()
                            onDismiss()
                        }
                    )

                    if (onTelegram != null) {
                        Spacer(Modifier.width(20.dp))

                        PrimaryButton(
                            text = stringResource(R.string.open_telegram),
                            modifier = Modifier.weight(1f),
                            iconRes = R.drawable.ic_telegram,
                            textSize = buttonFontSize,
                            onClick = {
                                onTelegram()
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}
