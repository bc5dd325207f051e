/*
 * Draws a horizontally scrollable row with one tab per list item, labelled by the caller's
 * itemName function. The caller owns the selection: it passes selectedIndex in and receives taps
 * through onTabSelected, so the highlight moves only when the caller supplies a new index. The
 * sliding indicator and each tab's text style both key off that same index.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun <T> Tabs(
    selectedIndex: Int,
    items: List<T>,
    itemName: (T) -> String,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // selectedIndex must be a valid position in items, because the indicator looks up tabPositions
    // at that index.
    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        modifier = modifier,
        containerColor = colorResource(id = R.color.colorWhite),
        edgePadding = dimensionResource(id = R.dimen.page_horizontal_padding),
        indicator = { tabPositions ->
            TabRowDefaults.SecondaryIndicator(
                color = colorResource(id = R.color.colorPrimary),
                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex])
            )
        }
    ) {
        // Tabs are emitted in list order, so the index sent to onTabSelected is the tapped item's
        // position in items.
        items.forEachIndexed { index, item ->
            Tab(
                selected = selectedIndex == index,
                onClick = {
                    onTabSelected(index)
                },
                selectedContentColor = Color.LightGray
            ) {
                val name = itemName(item)
                // The selected tab gets semi-bold primary-coloured text and every other tab gets
                // normal black text. For example, with selectedIndex 1, only the second label is
                // semi-bold.
                val fontWeight =
                    if (selectedIndex == index) FontWeight.SemiBold else FontWeight.Normal
                val textColor =
                    if (selectedIndex == index) colorResource(id = R.color.colorPrimary) else colorResource(
                        id = R.color.colorBlackText
                    )
                // Because an explicit colour is passed here, the label keeps textColor instead of
                // taking the Tab's LightGray selected content colour.
                Text(
                    text = name,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                    fontSize = 15.sp,
                    fontWeight = fontWeight,
                    color = textColor
                )
            }
        }
    }
}
