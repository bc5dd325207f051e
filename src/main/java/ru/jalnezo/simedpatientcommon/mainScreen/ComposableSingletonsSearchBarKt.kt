/*
 * Keeps shared composable lambdas for the search bar: the placeholder text, a close icon, and
 * three section headers for doctors, specialities and services. The headers use a LazyItemScope
 * receiver, so they can only run as items of a lazy list.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsSearchBarKt {
  /**
   * The placeholder has a fixed 18 sp SansSerif style, coloured from the colorBlackText resource.
   */
  val `lambda-1174770231`: @Composable () -> Unit = @Composable {
    Text(
      text = "Поиск врача или услуги ...",
      color = colorResource(id = R.color.colorBlackText),
      fontSize = 18.sp,
      fontStyle = FontStyle.Normal,
      fontFamily = FontFamily.SansSerif,
    )
  }

  /**
   * The close icon has no content description and is tinted with the same colour as the
   * placeholder.
   */
  val `lambda-1981920486`: @Composable () -> Unit = @Composable {
    Icon(
      painter = painterResource(id = R.drawable.ic_baseline_close_24),
      contentDescription = null,
      tint = colorResource(id = R.color.colorBlackText),
    )
  }

  val `lambda-1415460739`: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(title = "Врачи")
  }

  val `lambda-582440756`: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(title = "Специальности")
  }

  val `lambda-482526475`: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(title = "Услуги")
  }
}
