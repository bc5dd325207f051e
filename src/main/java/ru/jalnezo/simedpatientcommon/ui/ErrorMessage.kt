/*
 * Draws an error notice as a bordered card with a warning icon and text. One warning colour
 * resource sets the border, icon tint and text colour, and a lightened version of it fills the
 * background, so changing that colour restyles the whole notice.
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * The caller's modifier is applied only to the outer card. The fill is the warning colour passed
 * through ColorUtils.lightenColor with 0.55f, and the corners reuse the button corner radius.
 */
@Composable
fun ErrorMessage(text: String, modifier: Modifier = Modifier) = Card(
  modifier,
  shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
  colors = CardDefaults.cardColors(
    containerColor = ColorUtils.lightenColor(
      colorResource(R.color.colorWarning),
      0.55f)
  ),
  border = BorderStroke(1.dp, colorResource(R.color.colorWarning)),
) {
  // The same default padding is used as the inner margin and as the gap between icon and text.
  // Vertical centring keeps the icon in line with text that wraps.
  Row(
    modifier = Modifier.padding(dimensionResource(R.dimen.default_padding)),
    horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A null content description keeps the icon out of accessibility services, and the text beside
    // it carries the meaning.
    Icon(
      painterResource(R.drawable.ic_baseline_error_outline_24),
      null,
      modifier = Modifier.size(24.dp),
      tint = colorResource(R.color.colorWarning)
    )
    Text(text, color = colorResource(R.color.colorWarning))
  }
}
