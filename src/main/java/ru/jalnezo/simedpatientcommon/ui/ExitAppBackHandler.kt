/*
 * Handles the system back press by closing the whole app. When ExitAppViewModel's checkExit
 * returns false, it shows a toast asking the user to press again instead. If the main screen is in
 * use, the handler stays off unless allowExitFromMain is set.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.DataPathDefault

@Composable
fun ExitAppBackHandler(
  enabled: Boolean = true,
  allowExitFromMain: Boolean = false
) {
  val activity = LocalActivity.current as ComponentActivity
  val useMainScreen = remember { DataPathDefault.useMainScreen(activity) }
  // The view model is scoped to the activity, so the exit state is shared by every screen in it
  // and is not reset on each screen.
  val exitAppModel = viewModel<ExitAppViewModel>(viewModelStoreOwner = activity)

  BackHandler(
    enabled = enabled && (!useMainScreen || allowExitFromMain),
  ) {
    // если не нужно спросить, то закрываем
    if (exitAppModel.checkExit()) {
      // finishAffinity finishes this activity and the ones below it in the same task.
      activity.finishAffinity()
    } else {
      Toast.makeText(
        activity,
        "Нажмите ещё раз для выхода",
        Toast.LENGTH_LONG
      ).show() // notify user that they click 1 time
    }
  }
}
