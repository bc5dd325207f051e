/*
 * Holds one composable lambda, run in AnimatedVisibilityScope, that draws the check mark drawable
 * as an Image with no content description.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import ru.jalnezo.simedpatientcommon.R

/**
 * As an object, it keeps the lambda as a single value shared by every reader.
 */
object ComposableSingletonsSelectUserDialogKt {
  /**
   * Check mark icon shown inside an AnimatedVisibility block.
   */
  internal val lambda: @Composable AnimatedVisibilityScope.() -> Unit = { 	Image(painterResource(R.drawable.ic_baseline_check_24), null) }
}
