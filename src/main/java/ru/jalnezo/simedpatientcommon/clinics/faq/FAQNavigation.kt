package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * The back stack entry is ignored; ExitAppBackHandler is registered before the page content on
 * this screen.
 */
private val faqScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { _: NavBackStackEntry ->
        ExitAppBackHandler()
        FAQPage()
    }

/**
 * toRoute decodes this entry's arguments as ProblemMessages, so it only fits entries navigated to
 * with that route.
 */
private val problemDialogLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry: NavBackStackEntry ->
        ProblemDialogPage(problemId = backStackEntry.toRoute<ProblemMessages>().problemId)
    }
