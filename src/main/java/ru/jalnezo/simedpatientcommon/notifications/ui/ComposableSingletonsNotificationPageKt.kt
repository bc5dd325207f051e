/*
 * Holds one shared composable that draws a 24 dp delete icon tinted with the primary color, with
 * no content description, so accessibility services announce nothing for it.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

internal object `ComposableSingletons$NotificationPageKt` {
  /**
   * The lambda is stored once, but each time it runs it reads the drawable and color resources
   * again in the current composition.
   */
  internal val deleteIcon: @Composable () -> Unit = {
      Icon(
          painter = painterResource(R.drawable.ic_delete),
          contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = colorResource(R.color.colorPrimary),
      )
  }
}
