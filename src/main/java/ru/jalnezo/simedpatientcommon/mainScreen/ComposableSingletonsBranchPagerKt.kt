/*
 * Holds one shared composable that draws the phone drawable as a 32 dp icon with no content
 * description, so accessibility services give it no label.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsBranchPagerKt {
  /**
   * Kept in a val so callers reuse one lambda instance.
   */
  val phoneIcon: @Composable () -> Unit = @Composable {
    Icon(
      painter = painterResource(R.drawable.ic_phone),
      contentDescription = null,
      modifier = Modifier.size(32.dp),
    )
  }
}
