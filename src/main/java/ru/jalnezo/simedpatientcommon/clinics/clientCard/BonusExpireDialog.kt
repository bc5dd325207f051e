/*
 * Shows a bottom sheet that lists bonus points with an expiry date, latest date first, each row
 * giving the amount and the date it lasts until. The list is sorted once per input. The set of
 * rows that share the nearest upcoming date is computed from that sorted list, so the highlighted
 * indices match the rendered positions. Rows whose date has passed are greyed, rows in the nearest
 * group get the warning color, and an empty list shows a placeholder message instead.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun BonusExpireDialog(data: List<ExpirePoints>, onDismiss: () -> Unit) {

    // Keyed on data, so sorting reruns only when a new list arrives; descending puts the latest
    // expiry first, e.g. days 10, 5, 20 render as 20, 10, 5.
    val dataSorted = remember(data) {
        data.sortedByDescending { DateUtils.fromString(it.expireDateTime) }
    }

    // Indices of the points with the nearest not yet passed expiration date
    val expirationGroupIndexes = remember(dataSorted) {
        val nearestDate = dataSorted.minByOrNull {
            val date = DateUtils.fromString(it.expireDateTime)
            // Passed dates rank as Long.MAX_VALUE so any upcoming date wins; if every date has
            // passed, all tie and minByOrNull returns the first element, which is a passed date.
            if (date >= DateUtils.getCurrentDate()) date.time else Long.MAX_VALUE
        }
        // Null only when the list is empty.
        if (nearestDate == null) {
            emptySet<Int>()
        } else {
            val nextExpirationDate = DateUtils.fromString(nearestDate.expireDateTime)
            // Equality on the parsed date collects every point expiring at that same moment, not
            // just the one minByOrNull picked.
            dataSorted.mapIndexed { index, point ->
                if (DateUtils.fromString(point.expireDateTime) == nextExpirationDate) index else null
            }.filterNotNull().toSet()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        contentColor = colorResource(R.color.colorBlackText)
    ) {
        Column(modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .heightIn(min = 300.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            TextH3(text = "Бонусы с ограниченным сроком")
            Spacer(modifier = Modifier.height(10.dp))
            if (dataSorted.isEmpty()) {
                Text(text = "Нет бонусов к сгоранию",
                    modifier = Modifier.fillMaxWidth().heightIn(min=300.dp).wrapContentSize(),
                    color = colorResource(R.color.placeholderText))
            } else {
                LazyColumn {
                    itemsIndexed(dataSorted) { index, item ->
                        val textColor = when {
                            // This branch is checked first, so when every date has passed and the
                            // group holds passed indices, those rows stay greyed instead of
                            // getting the warning color.
                            DateUtils.fromString(item.expireDateTime) < DateUtils.getCurrentDate() ->
                                colorResource(R.color.placeholderText)
                            expirationGroupIndexes.contains(index) -> colorResource(R.color.colorWarning)
                            else -> Color.Unspecified
                        }
                        Row(modifier = Modifier.padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start) {
                            // The weight makes the amount fill the free width, pushing the date
                            // text to the row's end.
                            Text(text = item.points.toString(),
                                modifier = Modifier.weight(0.9f),
                                color = textColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold)
                            Text(text = "до " + DateUtils.reformatDate(item.expireDateTime),
                                color = textColor,
                                fontSize = 15.sp)
                        }
                        // Dividers go only between rows, none after the last one.
                        if (index < dataSorted.lastIndex){
                            HorizontalDivider()
                        }
                    }
                }
            }

        }

    }
}
