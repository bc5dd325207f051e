/*
 * Draws one row of clinic info from resource ids: a 64 dp decorative icon (no content description)
 * on the left, and a bold title above a description text beside it. The icon stays at the top of
 * the row unless the caller asks for it to be centered.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

@Composable
fun ClinicAdditionalInfoItem(
    iconRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    centerIconVertically: Boolean = false
) {
    Row(
        modifier = Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // If centerIconVertically is true, align(CenterVertically) overrides the row's Top
        // alignment for the icon only. If it is false, the empty Modifier keeps the icon at the
        // top.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .then(
                    if (centerIconVertically) Modifier.align(Alignment.CenterVertically)
                    else Modifier
                )
        )
        Column(
            modifier = Modifier.padding(start = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title is 16 sp bold, and an 8 dp spacer separates it from the description, which
            // uses the default text style.
            Text(stringResource(titleRes), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(descriptionRes))
        }
    }
}
