/*
 * Lays out one info note: a card whose border, icon tint and light fill all come from the single
 * caller color, with the icon and the text side by side. Its corner radius is the same
 * button_border_radius resource that SecondaryButton uses.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * Information note, built like ErrorMessage: border and info icon in backgroundIconColor, the
 * background a much lighter tint of it (lightenColor with factor 0.85f), the text in the usual
 * text color.
 */
@Composable
fun InfoCard(text: String, backgroundIconColor: Color, modifier: Modifier = Modifier) = Card(
  modifier,
  shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
  colors = CardDefaults.cardColors(
    containerColor = ColorUtils.lightenColor(backgroundIconColor, 0.85f)
  ),
  border = BorderStroke(1.dp, backgroundIconColor),
) {
  // default_padding is both the inset from the card edge and the gap between icon and text. Long
  // text wraps, and the row grows to fit it with the icon centred vertically.
  Row(
    modifier = Modifier.padding(dimensionResource(R.dimen.default_padding)),
    horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The icon has a fixed size and a null description, so accessibility services read only the
    // text.
    Icon(
      painterResource(R.drawable.ic_baseline_info_24),
      null,
      modifier = Modifier.size(24.dp),
      tint = backgroundIconColor
    )
    // The text color comes from a fixed resource, not from backgroundIconColor, so any caller
    // color changes only the border, icon and fill.
    Text(text, color = colorResource(R.color.colorBlackText))
  }
}
