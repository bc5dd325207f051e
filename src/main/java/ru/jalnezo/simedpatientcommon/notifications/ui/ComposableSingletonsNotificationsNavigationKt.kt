/*
 * Holds one navigation destination body that always shows the notification dialog page and never
 * reads the back stack entry it receives.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object `ComposableSingletons$NotificationsNavigationKt` {
  internal val `lambda$1416834803`: @Composable AnimatedContentScope.(NavBackStackEntry) ->
      Unit = {
      NotificationDialogPage()
  }
}
