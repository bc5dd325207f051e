/*
 * Builds the FAQ section's navigation: a nested graph holding the FAQ/problems screen and the
 * problem-messages screen, plus NavController extensions that open them. The ProblemsRoute screen
 * either shows FAQPage alone or, when the UseFeedBack setting is on, a Scaffold whose bottom bar
 * switches between two tabs. Those tabs run on a second, inner NavController with its own NavHost,
 * so switching tabs never touches the outer back stack. Opening a problem goes out through the
 * navigateToProblem callback, which callers are expected to wire to navigateToProblemMessages, so
 * the ProblemMessages entry lands on the outer stack.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.navigation
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsList
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.ui.pagePadding

private val faqScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { _: NavBackStackEntry ->
        ExitAppBackHandler()
        FAQPage()
    }

/**
 * Only problemId is taken from the decoded ProblemMessages route; the clinicId it also carries is
 * not read here.
 */
private val problemDialogLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry: NavBackStackEntry ->
        ProblemDialogPage(problemId = backStackEntry.toRoute<ProblemMessages>().problemId)
    }

/**
 * Uses ProblemsRoute's default arguments. Unlike the two helpers below, navOptions is required
 * here.
 */
fun NavController.navigateToFAQ(navOptions: NavOptions) {
    navigate(route = ProblemsRoute(), navOptions)
}

/**
 * showProblems = true makes the inner NavHost start on ProblemsListRoute instead of FAQRoute when
 * feedback is enabled.
 */
fun NavController.navigateToProblems(navOptions: NavOptions? = null) {
    navigate(route = ProblemsRoute(showProblems = true), navOptions)
}

fun NavController.navigateToProblemMessages(
    problemId: Long,
    navOptions: NavOptions? = null
) {
    // The clinic id is loaded through the controller's context at navigation time, so the route
    // holds whatever value is stored at the moment of the call.
    navigate(
        route = ProblemMessages(
            clinicId = DataPathDefault.clinicIdLoadFromXml(context),
            problemId = problemId
        ),
        navOptions
    )
}


/**
 * Registers the ProblemsMenuRoute graph, whose entry point is ProblemsRoute. navigateToProblem is
 * handed to ProblemsList and is also the key for the remembered inner graph builder.
 */
fun NavGraphBuilder.FAQScreen(
    navigateToProblem: (problemId: Long) -> Unit
) {
    navigation<ProblemsMenuRoute>(
        startDestination = ProblemsRoute()
    ) {
        composable<ProblemsRoute> { backStackEntry ->
            val context = LocalContext.current
            // This inner controller is separate from the one that owns this graph. Tab switches
            // stay inside it, so the outer stack only ever sees a single ProblemsRoute entry.
            val navController = rememberNavController()
            // Observed as state so each tab's isSelected is recomputed whenever the inner
            // destination changes. It is null until the inner NavHost has set its graph, which
            // makes both tabs unselected.
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            // The route arguments are decoded once for this back-stack entry rather than on every
            // recomposition.
            val problemsRoute = remember { backStackEntry.toRoute<ProblemsRoute>() }

            val useFeedBack =
                remember {
                    // The setting is read once while this entry stays composed. Changing it
                    // afterwards has no effect until the screen is recreated.
                    SettingsManager.getBooleanOption(context, SettingType.UseFeedBack)
                }

            if (useFeedBack) {
                Scaffold(
                    containerColor = colorResource(R.color.colorWhite),
                    bottomBar = {
                        BottomAppBar(
                            containerColor = colorResource(R.color.colorBackgroundGray)
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .pagePadding(),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each pair is a tab title and the inner route it opens. Selection
                                // is matched by the route's class, so it does not depend on
                                // argument values.
                                listOf(
                                    "Частые вопросы" to FAQRoute,
                                    "Мои обращения" to ProblemsListRoute
                                ).forEach { (buttonTitle, route) ->
                                    val isSelected: Boolean =
                                        navBackStackEntry?.destination?.hasRoute(route::class) ?: false
                                    // Keyed on the controller and route so each button keeps the
                                    // same click lambda across recompositions.
                                    val onClick = remember(navController, route) {
                                        {
                                            navController.navigate(route) {
                                                // Pops the inner stack back to its start
                                                // destination, saving the popped state so the tab
                                                // can be restored later. For example, going from FAQ
                                                // to the problems tab and back restores FAQ rather
                                                // than stacking a new copy.
                                                popUpTo(navController.graph.findStartDestination().id) {
                                                    saveState = true
                                                }
                                                // launchSingleTop prevents a duplicate entry when
                                                // the current tab is tapped again. restoreState
                                                // brings back whatever that tab had saved.
                                                launchSingleTop = true
                                                restoreState = true
                                            }
                                        }
                                    }
                                    TextButton(
                                        onClick = onClick,
                                        colors = ButtonDefaults.textButtonColors(
                                            contentColor = colorResource(R.color.colorPrimary)
                                        )
                                    ) {
                                        Text(
                                            text = buttonTitle,
                                            color = colorResource(
                                                if (isSelected)
                                                    R.color.colorPrimary
                                                else
                                                    R.color.colorBlackText
                                            ),
                                            fontSize =
                                                if (isSelected) {
                                                    // The selected tab is drawn larger, bold and in the
                                                    // primary color; the others use normal weight and
                                                    // black text.
                                                    18.sp
                                                } else {
                                                    16.sp
                                                },
                                            fontWeight = FontWeight(
                                                if (isSelected) {
                                                    FontWeight.Bold.weight
                                                } else {
                                                    FontWeight.Normal.weight
                                                }
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                ) { innerPadding ->
                    NavHost(
                        navController = navController,
                        startDestination =
                            if (problemsRoute.showProblems) {
                                // This start destination is also what findStartDestination returns
                                // inside the tab click handler, so it decides where popUpTo stops.
                                ProblemsListRoute
                            } else {
                                FAQRoute
                            },
                        modifier = Modifier
                            .padding(innerPadding),
                        builder = remember(navigateToProblem) {
                            {
                                // No exit handler is installed on this tab, so back presses here
                                // fall through to the default handling.
                                composable<FAQRoute> {
                                    FAQPage()
                                }
                                composable<ProblemsListRoute> {
                                    // On the problems tab, pressing back goes through
                                    // ExitAppBackHandler.
                                    ExitAppBackHandler()
                                    ProblemsList(navigateToProblem = navigateToProblem)
                                }
                            }
                        }
                    )
                }
            } else {
                // Without feedback the app should exit when back button is pressed
                ExitAppBackHandler()
                FAQPage()
            }
        }
        // Slides in from half the screen width to the right; for example, on a 1080 px wide screen
        // it starts 540 px over. With the library defaults, the exit and pop-enter transitions
        // move by half the width on the left side. Popping slides the screen back out to the right
        // by half its width.
        composable<ProblemMessages>(
            enterTransition = {
                slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
            },
            exitTransition = {
                slideOutHorizontally() + fadeOut()
            },
            popEnterTransition = {
                slideInHorizontally() + fadeIn()
            },
            popExitTransition = {
                slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut()
            },
            content = problemDialogLambda
        )
    }
}
