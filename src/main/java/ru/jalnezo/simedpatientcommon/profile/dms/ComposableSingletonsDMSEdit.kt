/*
 * Holds the fixed composable lambdas of the DMS policy edit screen as object fields. Each one is
 * built once and keeps the same identity across recompositions. Two of them are placeholder texts,
 * one is a notice, one is a delete icon, and the last renders an optional policy photo.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object `ComposableSingletons$DMSEditKt` {
  /**
   * The AnimatedVisibilityScope receiver means this centered notice can only serve as
   * AnimatedVisibility content.
   */
  internal val `lambda$-455603760`: @Composable AnimatedVisibilityScope.() -> Unit = {
          Text(
            modifier = Modifier.fillMaxWidth(), text = "Информация о полисе ДМС передана в медицинский центр.\nОжидайте ответ в течение нескольких минут...", textAlign = TextAlign.Center
          )
        }

  /**
   * Placeholder for the policy number field.
   */
  internal val `lambda$1014604177`: @Composable () -> Unit = {
          PlaceholderText("Введите номер")
        }

  /**
   * Placeholder showing the expected day.month.year date format.
   */
  internal val `lambda$1610777527`: @Composable () -> Unit = {
          PlaceholderText("дд.мм.гггг")
        }

  /**
   * A null contentDescription gives the icon no accessibility label.
   */
  internal val `lambda$-1813929994`: @Composable () -> Unit = {
          Icon(
            painter = painterResource(
              id = R.drawable.ic_delete
            ), contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = colorResource(
            id = R.color.colorPrimary
          )
        )
        }

  // Shows the policy photo if present, otherwise a hint that it can be added
  internal val `lambda$-1753552840`: @Composable (ImageBitmap?) -> Unit = {
          if (it == null) {
            // This hint uses the placeholder colour rather than the normal text colour.
            Text(text = "Вы можете добавить фото полиса ДМС (необязательно)", color = colorResource(R.color.placeholderText))
          } else {
            // A landscape photo fills the width, and any other photo gets half of it. For example,
            // 800×600 gives fraction 1f, while 600×800 or 500×500 gives 0.5f. Fit keeps the aspect
            // ratio, and the vertical scroll lets a tall result scroll.
            Image(
              modifier = Modifier.fillMaxWidth(
              fraction = if (it.width > it.height) 1f else 0.5f).verticalScroll(state =
            rememberScrollState()),
            bitmap = it, contentDescription = null, contentScale = ContentScale.Fit
          )
          }
        }
}
