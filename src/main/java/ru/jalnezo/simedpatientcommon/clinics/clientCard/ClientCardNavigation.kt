/*
 * Registers the client card destination under BarcodeRoute and provides a NavController shortcut
 * to reach it with caller-supplied options.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Navigates to the same BarcodeRoute that the destination below is registered for.
 */
fun NavController.navigateToClientCard(navOptions: NavOptions) = navigate(BarcodeRoute, navOptions)

/**
 * @param cardView Отображение карты клиента по данным пользователя.
 */

fun NavGraphBuilder.ClientCardScreen(
    cardView: @Composable (UserDataModel) -> Unit,
) {
    composable<BarcodeRoute> {
        ExitAppBackHandler()
        // ClientCardPage may hand over a null user, and then cardView draws nothing.
        ClientCardPage(cardView = { user -> user?.let { cardView(it) } })
    }
}
