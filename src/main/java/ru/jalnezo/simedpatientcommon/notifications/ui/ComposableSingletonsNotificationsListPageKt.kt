/*
 * Holds shared composable pieces for a list page: snackbar content, an edit icon, and bold text
 * labels for delete, cancel and read actions. Each is a stored value in a singleton object, so
 * every use gets the same lambda instance.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

internal object `ComposableSingletons$NotificationsListPageKt` {
  /**
   * Shows the given snackbar data and only overrides the action color with the primary color;
   * everything else keeps the Snackbar defaults.
   */
  internal val `lambda$7386449`: @Composable (SnackbarData) -> Unit = {
      Snackbar(it, actionColor = colorResource(R.color.colorPrimary))
  }

  /**
   * Draws a 24 dp edit icon in the primary color and leaves the content description null.
   */
  internal val `lambda$2062375274`: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_edit), contentDescription = null, modifier =
          Modifier.size(24.dp), tint = colorResource(R.color.colorPrimary))
  }

  /**
   * The RowScope receiver lets these label lambdas fill row-shaped content slots; the text is
   * fixed rather than read from resources.
   */
  internal val `lambda$_759895176`: @Composable RowScope.() -> Unit =
      { Text(text = "Удалить", fontWeight = FontWeight.Bold) }

  internal val `lambda$_2107444639`: @Composable RowScope.() -> Unit =
      { Text(text = "Отмена", fontWeight = FontWeight.Bold) }

  internal val `lambda$444465216`: @Composable RowScope.() -> Unit = {
      Text(text = "Прочитать", fontWeight = FontWeight.Bold) }
}
