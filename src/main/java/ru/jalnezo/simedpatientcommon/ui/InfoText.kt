/*
 * Shows a short piece of secondary information as one row: an info icon followed by the given
 * text, with both the icon and the text tinted in the same secondary text color.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun InfoText(
    text: String,
    modifier: Modifier = Modifier
) {
    // The icon and the text are spaced by the default padding dimension and centred vertically, so
    // the fixed 20 dp icon sits at the middle of the text line.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            dimensionResource(R.dimen.default_padding)
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decoration, so accessibility services
        // announce only the text.
        Icon(
            painterResource(id = R.drawable.ic_baseline_info_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colorResource(R.color.colorTextSecondary)
        )
        Text(
            text = text,
            color = colorResource(R.color.colorTextSecondary)
        )
    }
}
