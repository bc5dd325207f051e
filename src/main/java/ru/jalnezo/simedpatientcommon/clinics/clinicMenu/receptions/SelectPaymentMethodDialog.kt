/*
 * Shows a modal bottom sheet for choosing how a reception is paid for: now, later, or by DMS when
 * that row is shown. The public dialog keeps a local highlighted choice and draws one row per
 * method through the PaymentMethod overload of PaymentMethodCheckbox, which turns the enum into a
 * title and icon and hands off to the row-drawing overload. Tapping an enabled row highlights it
 * at once, then after half a second reports the choice, hides the sheet and calls onDismiss, in
 * that order. A disabled row that has tooltip text gets a question button that opens a persistent
 * rich tooltip.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/*
- Компоновщик диалога для выбора типа записи в зависимости
 * от возможных способов оплаты
 */

@Composable
fun SelectPaymentMethodDialog(
    payNowEnabled: Boolean,
    payLaterDisabled: Boolean,
    showDms: Boolean,
    dmsEnabled: Boolean,
    onDismiss: () -> Unit,
    selectedPaymentMethod: PaymentMethod,
    onSelectPaymentMethod: (PaymentMethod) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on selectedPaymentMethod, so a new value from the caller resets the highlight instead
    // of the remembered state keeping an older pick.
    var selectedMethod by remember(selectedPaymentMethod) { mutableStateOf(selectedPaymentMethod) }

    val sheetState = rememberModalBottomSheetState()

    val onSelect: (PaymentMethod) -> Unit = remember(scope, sheetState, onSelectPaymentMethod, onDismiss, selectedPaymentMethod) { { method: PaymentMethod ->
            // подсветить выбранный тип записи
            selectedMethod = method

            // и с небольшой задержкой завершить диалог
            scope.launch {
                // Gives the check mark's 500 ms window to fade in on the tapped row before the
                // sheet starts closing.
                delay(500L)

                // The choice is reported first. hide() suspends until the sheet animation ends, so
                // onDismiss runs only after the sheet is hidden. These steps live in
                // rememberCoroutineScope, so if the dialog leaves composition during the delay,
                // they do not run.
                onSelectPaymentMethod(method)
                sheetState.hide()
                onDismiss()
            }
        }
    }
    // A swipe-down or outside tap dismisses through the same hide-then-onDismiss order, but
    // reports no choice.
    val onDismissClick: () -> Unit = remember(scope, sheetState, onDismiss) { { scope.launch { sheetState.hide(); onDismiss() } } }

    ModalBottomSheet(
        onDismissRequest = onDismissClick,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite),
        contentColor = colorResource(R.color.colorBlackText)
    ) {

        Text("Cпособ оплаты",
            modifier = Modifier
                .pagePadding(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))

        PaymentMethodCheckbox(PaymentMethod.PayNow, payNowEnabled, selectedMethod == PaymentMethod.PayNow, onSelect = onSelect)
        // The row takes an enabled flag, so payLaterDisabled is inverted here.
        PaymentMethodCheckbox(PaymentMethod.PayLater, !payLaterDisabled, selectedMethod == PaymentMethod.PayLater,
            tooltipTitle = "Оплата в клинике недоступна",
            tooltipText = "Запись к выбранному врачу возможна только при условии предоплаты",
            onSelect = onSelect)

        // showDms decides whether the row exists, and dmsEnabled decides whether it can be tapped.
        if (showDms) {
            PaymentMethodCheckbox(PaymentMethod.PayByDMS, dmsEnabled, selectedMethod == PaymentMethod.PayByDMS,
                tooltipTitle = "Оплата за счёт ДМС недоступна",
                tooltipText = "Укажите данные полиса ДМС в своём профиле, чтобы выбрать этот способ оплаты",
                onSelect = onSelect)
        }

        // Bottom space is 40 dp when SDK_INT is above 29 and 65 dp on API 29 or lower.
        Spacer(Modifier.height(if (Build.VERSION.SDK_INT > 29) 40.dp else 65.dp))
        // This spacer takes the height of the navigation bar inset, keeping the last row above the
        // system bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

@Composable
private fun PaymentMethodCheckbox(
    title: String,
    iconRes: Int,
    enabled: Boolean = true,
    selected: Boolean = false,
    tooltipTitle: String? = null,
    tooltipText: String? = null,
    onClick: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tooltipState = rememberTooltipState(isPersistent = true)

    // Only enabled rows get clickable, so a disabled row ignores taps while its question button
    // still responds.
    Row(modifier = (if (enabled) Modifier.clickable( onClick = onClick ) else Modifier)
        .fillMaxWidth()
        .then(if (!enabled && tooltipText != null) {
            // This padding applies only when the help button is drawn: 5 dp top and bottom, and an
            // end padding of page_horizontal_padding minus 10 dp. Otherwise the row uses
            // pagePadding(20.dp).
            Modifier.padding(dimensionResource(R.dimen.page_horizontal_padding),
                    5.dp,
                    dimensionResource(R.dimen.page_horizontal_padding) - (20 / 2).dp,
                    5.dp)
        } else {
            Modifier.pagePadding( 20.dp )
        }),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(painter = painterResource(iconRes),
             contentDescription = null,
             modifier = Modifier.size(32.dp),
             tint = colorResource( if (enabled) R.color.colorPrimary else R.color.colorDisabled )
        )
        Spacer(Modifier.width(15.dp))

        Text(
            text = title,
            color = colorResource( if (enabled) R.color.colorBlackText else R.color.colorDisabled ),
            fontSize = 15.sp
        )

        // As the only weighted child, this spacer takes all the leftover width whatever its weight
        // value, pushing the check mark and help button to the row's end.
        Spacer(Modifier.weight(.9f))

        AnimatedVisibility(
            visible = selected,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_done),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colorResource(R.color.colorPrimary)
            )
        }

        // This must match the padding condition above, or the narrower end padding would be
        // applied without a button, or the button drawn without it.
        if (!enabled && tooltipText != null) {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
                tooltip = {
                    RichTooltip(
                        title = if (tooltipTitle != null) {
                            { Text(tooltipTitle) }
                        } else null,
                        colors = TooltipDefaults.richTooltipColors(containerColor = colorResource(R.color.colorBackgroundGray))
                    ) {
                        Text(text = tooltipText)
                    }
                },
                state = tooltipState
            ) {
                // show() suspends, so it is launched. Because the tooltip state is persistent, the
                // tooltip stays open until dismissed instead of timing out.
                IconButton(onClick = { scope.launch { tooltipState.show() } }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_question),
                        contentDescription = "Дополнительно",
                        tint = colorResource(R.color.colorPrimary)
                    )
                }
            }
        }
    }
}

@Composable
private fun PaymentMethodCheckbox(
    method: PaymentMethod,
    enabled: Boolean = true,
    selected: Boolean = false,
    tooltipTitle: String? = null,
    tooltipText: String? = null,
    onSelect: (PaymentMethod) -> Unit,
) {
    // The onClick lambda is remembered per method and onSelect, so the row gets the same lambda
    // across recompositions.
    val onClick = remember(method, onSelect) { { onSelect(method) } }

    // A method with no icon falls back to ic_nav_client_card.
    PaymentMethodCheckbox(method.title, method.icon ?: R.drawable.ic_nav_client_card,
        enabled, selected, tooltipTitle, tooltipText, onClick)

}
