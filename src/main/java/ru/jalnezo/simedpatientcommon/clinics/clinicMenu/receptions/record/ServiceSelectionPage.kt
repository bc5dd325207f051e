package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * The font size is fixed here instead of coming from the button's text style.
 */
private val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Понятно",
        fontSize = 15.sp,
    )
}

private val searchPlaceholder = @Composable {
    PlaceholderText(text = "Поиск услуг")
}

/**
 * The fixed 24.dp size overrides the drawable's intrinsic size. The null description leaves
 * labelling to the enclosing control.
 */
private val closeIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_baseline_close_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary),
        modifier = Modifier.size(24.dp)
    )
}
