package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import ru.jalnezo.simedpatientcommon.R

/**
 * Year section header (year and record count badge) with the arrow that tells whether the
 * section is open: up when expanded, down when collapsed.
 */
@Composable
fun YearHeader(
    data: YearHeaderData,
    isExpanded: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CollapsibleLazyColumnYearSectionHeader(data, Modifier.weight(1f))
        Icon(
            imageVector = if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = "",
            tint = colorResource(R.color.colorBlackText)
        )
    }
}
