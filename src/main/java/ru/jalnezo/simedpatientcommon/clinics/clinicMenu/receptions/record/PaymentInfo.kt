/*
 * Draws one payment-method row for a reception record. If no method is chosen it shows a
 * placeholder prompt; otherwise it shows the method's optional icon, its title and a trailing
 * arrow button. The same onClick callback serves the whole-row tap in the placeholder case and the
 * arrow button once a method is set, and enabled gates both.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
internal fun PaymentInfo(method: PaymentMethod, onClick: () -> Unit, enabled: Boolean) {
    // Both branches start from full width. The chosen-method branch uses explicit padding whose
    // end is 10.dp smaller than its start.
    val backgroundModifier =  Modifier.fillMaxWidth().let {
        // The whole row is clickable only while no method is chosen and selection is enabled
        if (method==PaymentMethod.None && enabled) {
            // clickable comes before pagePadding, so the padded area is part of the tap target. A
            // disabled placeholder row is shown but does not react to taps.
            it.clickable(onClick = onClick).pagePadding(20.dp)
        }
        else {
            val horizontal = dimensionResource(R.dimen.page_horizontal_padding)
            it.padding(start= horizontal,top=10.dp, end=horizontal - 10.dp,bottom=10.dp)
        }
    }

    Row(modifier = backgroundModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically )  {
        // The placeholder text shows whatever the value of enabled is.
        if (method==PaymentMethod.None) {
            Text(text = "Нажмите, чтобы выбрать способ оплаты", color = colorResource(R.color.placeholderText), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        else {
            // With a null icon the 15.dp spacer is still added, so the title keeps the same
            // indent.
            if (method.icon != null) {
                Icon(
                    painter = painterResource(method.icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(R.color.colorPrimary),
                )
            }
            Spacer(modifier = Modifier.width(15.dp))
            Text( text = method.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // This is the only weighted child, so it takes all remaining width and pushes the
            // arrow button to the row's end.
            Spacer(modifier = Modifier.weight(0.9f))
            // Once a method is chosen, this button is the only way to call onClick, because the
            // row itself is no longer clickable.
            TextButton(onClick = onClick, enabled = enabled, colors = ButtonDefaults.textButtonColors(
                contentColor = colorResource(
                    R.color.colorPrimary
                )
            ), ) {
                Icon(
                    painterResource(R.drawable.ic_keyboard_arrow_right),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}
