/*
 * Renders one clinic branch as a clickable list row: a left column with the branch name and
 * labelled address, phone and working-hours blocks, plus a right-pointing arrow. Each branch field
 * shown passes through formatField first, so a missing value shows as a dash and stored
 * backslash-n sequences become real line breaks. Tapping anywhere in the row passes the same
 * branch object back to the caller's onClick.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/**
 * Returns "-" for null, empty or whitespace-only input. Otherwise it replaces each two-character
 * backslash-n sequence (not an actual newline) with the system line separator, or "\n" if that
 * property is absent. For example, "Mon-Fri\\nSat" becomes "Mon-Fri", a line break, then "Sat".
 */
fun formatField(text: String?): String {
    return if (text.isNullOrBlank()) "-" else text.replace("\\n", System.getProperty("line.separator") ?: "\n")
}

@Composable
fun BranchListItem(branch: BranchDataModel, onClick: (BranchDataModel) -> Unit){
    // clickable is applied before padding, so the padded area is part of the touch target.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable { onClick(branch) }
        .padding(
            start = dimensionResource(R.dimen.page_horizontal_padding),
            top = 15.dp,
            end = dimensionResource(R.dimen.list_item_end_padding),
            bottom = 15.dp
        ),
    verticalAlignment = Alignment.CenterVertically
    ){
        // The arrow icon has no weight, so it is measured first. This column is the only weighted
        // child, so it takes all the remaining width whatever the 0.9 value.
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = formatField(branch.name),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                PrimaryText(
                    text = "Адрес:",
                    modifier = Modifier.padding(end = 8.dp),
                    weight = FontWeight.Bold
                )

                // The address alone is capped at three lines with an ellipsis. The phone and hours
                // text can grow the row without limit.
                Text(
                    text = formatField(branch.address),
                    color = colorResource(R.color.colorBlackText),
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PrimaryText(
                    text = "Телефоны:",
                    modifier = Modifier.padding(bottom = 8.dp),
                    weight = FontWeight.Bold
                )

                LinkifyText(
                    text = formatField(branch.phone),
                    color = colorResource(R.color.colorBlackText),
                    fontSize = 15.sp
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ){
                PrimaryText(
                    text = "Часы работы:",
                    weight = FontWeight.Bold
                )
                PrimaryText(
                    text = formatField(branch.working_period)
                )
            }
        }
        // A null contentDescription makes accessibility services treat the arrow as decorative.
        Icon(
            Icons.Default.KeyboardArrowRight,
            contentDescription = null
        )
    }
}
