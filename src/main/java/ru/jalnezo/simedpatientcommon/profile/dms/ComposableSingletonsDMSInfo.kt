package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

object `ComposableSingletons$DMSInfoKt` {
  /**
   * The plus icon has a fixed 24dp size and the primary tint. With no contentDescription,
   * accessibility services skip it.
   */
  internal val `lambda$1399413150`: @Composable () -> Unit = {
          Icon(
            painter = painterResource(
              id = R.drawable.ic_plus
            ), contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = colorResource(
            id = R.color.colorPrimary
          )
        )
        }
}
