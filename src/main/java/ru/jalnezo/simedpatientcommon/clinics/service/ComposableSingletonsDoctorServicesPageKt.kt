/*
 * Holds the matching pair of shared composable lambdas for a services search: the placeholder text
 * and the same primary-tinted 24 dp search icon.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsDoctorServicesPageKt {
  /**
   * These are named only by position: lambda_1 is the placeholder and lambda_2 is the icon.
   */
  val lambda_1: @Composable () -> Unit = {
    PlaceholderText(
      text = "Поиск услуг",
    )
  }

  /**
   * The null contentDescription leaves this icon decorative for accessibility services.
   */
  val lambda_2: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_search),
      contentDescription = null,
      modifier = Modifier.size(24.dp),
      tint = colorResource(R.color.colorPrimary),
    )
  }
}
