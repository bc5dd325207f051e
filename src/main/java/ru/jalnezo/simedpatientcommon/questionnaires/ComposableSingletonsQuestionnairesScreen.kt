/*
 * Holds the navigation destination content for the questionnaires screen: it first installs the
 * back handler that exits the app, then shows the questionnaires page.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsQuestionnairesScreen {
    internal val lambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ExitAppBackHandler()
            QuestionnairesPage()
        }
}
