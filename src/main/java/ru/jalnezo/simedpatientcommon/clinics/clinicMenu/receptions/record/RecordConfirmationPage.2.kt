package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

// Label of the confirmation button: methods paid later or by DMS are confirmed, the rest are paid.
private fun PaymentMethod.payText(): String {
    return when (this) {
        PaymentMethod.PayByDMS -> "Подтвердить"
        PaymentMethod.PayLater -> "Подтвердить"
        else -> "Оплатить"
    }
}

@Composable
private fun BoldText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, fontWeight = FontWeight.Bold)
}

@Composable
private fun InfoText(text: String, modifier: Modifier = Modifier, align: TextAlign? = null) {
    // The color goes in as Text's third positional parameter, so this text always uses
    // colorTextSecondary. A null align keeps Text's default alignment.
    Text(text, modifier, colorResource(R.color.colorTextSecondary), textAlign = align)
}

@Composable
private fun InfoItem(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The title and content are stacked start-aligned, with 3 dp between every child, including
    // each row the content lambda adds.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoldText(title)
        content()
    }
}

@Composable
private fun InfoItem(title: String, value: String, modifier: Modifier = Modifier) {
    // Shorthand for one plain value under a bold title.
    InfoItem(title, modifier) {
        InfoText(value)
    }
}
