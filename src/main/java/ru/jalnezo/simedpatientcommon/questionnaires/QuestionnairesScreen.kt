/*
 * Adds navigation to the questionnaires destination with caller-supplied options, and registers
 * that destination in a graph. The destination installs ExitAppBackHandler and then renders
 * QuestionnairesPage.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

fun NavController.navigateToQuestionnaires(navOptions: NavOptions) = navigate(QuestionnairesRoute, navOptions)

fun NavGraphBuilder.QuestionnairesScreen() {
    composable<QuestionnairesRoute> {
        ExitAppBackHandler()
        QuestionnairesPage()
    }
}
