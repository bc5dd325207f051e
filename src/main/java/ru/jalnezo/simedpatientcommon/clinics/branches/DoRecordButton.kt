/*
 * Shows a full-width booking button with a fixed label, using the bordered style only when a
 * string resource equals "1".
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun DoRecordButton(onClick: () -> Unit) {
    val context = LocalContext.current
    // Read once and remembered, so the resource is not looked up again on recomposition; any value
    // other than "1" gives the plain button.
    val customPrimaryButton = remember {
        context.getString(R.string.bordered_primary_button) == "1"
    }
    PrimaryButton(
        "Записаться к врачу",
        modifier = Modifier
            .fillMaxWidth()
            .pagePadding(20.dp),
        bordered = customPrimaryButton,
        onClick = onClick
    )
}
