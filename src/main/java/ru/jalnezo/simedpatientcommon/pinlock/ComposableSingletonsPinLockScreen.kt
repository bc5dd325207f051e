/*
 * Holds two reusable composable lambdas for the PIN lock screen. One is a forgot-password text
 * label drawn inside a RowScope. The other is a 40dp fingerprint image with no content
 * description.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsPinLockScreen {
  @JvmField
  val forgotPasswordText: @Composable RowScope.() -> Unit = {
      Text(text = "Забыли пароль?", fontSize = 16.sp, fontWeight = FontWeight.Normal)
  }

  @JvmField
  val fingerprintIcon: @Composable () -> Unit = {
      Image(painter =  painterResource(R.drawable.ic_fp_40px), contentDescription =  null,
          modifier =  Modifier.size(40.dp))
  }
}
