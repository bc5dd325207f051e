/*
 * Two Compose section headers for a collapsible list: one shows a year label with a count in a
 * white pill-shaped badge, the other shows only a bold text label. The year header measures a run
 * of zeros, data.digits long, in SemiBold and uses that width plus 20 dp for the badge. Both place
 * their content in a Row with SpaceBetween and vertical centering.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun CollapsibleLazyColumnYearSectionHeader(
    data: YearHeaderData,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Width of the widest possible count, so the badge keeps a stable size
    val digitsWidth = remember(data) {
        // The measured size is in pixels, and the density scope converts it to dp for the width
        // modifier.
        with(density) {
            measurer.measure(
                text = "0".repeat(data.digits),
                style = TextStyle(fontWeight = FontWeight.SemiBold),
            ).size.width.toDp()
        }
    }

    Row(
        modifier = modifier.padding(
            start = 0.dp,
            top = 5.dp,
            end = 10.dp,
            bottom = 5.dp,
        ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "${data.year} год",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // RoundedCornerShape(50) rounds each corner by 50 percent, which gives the badge fully
        // rounded ends.
        Box(
            modifier = Modifier
                .width(digitsWidth + 20.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Text(
                modifier = Modifier.padding(vertical = 2.dp),
                text = data.count.toString(),
                color = colorResource(R.color.colorPrimary),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun CollapsibleLazyColumnTextSectionHeader(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Unlike the year header, this header sets no end padding, only 5 dp on top and bottom.
    Row(
        modifier = modifier.padding(
            top = 5.dp,
            bottom = 5.dp,
        ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
