/*
 * Registers navigation destinations that share one slide-and-fade scheme. Going forward, the new
 * page enters from the right and the old one leaves to the left. Going back reverses this. There
 * is a type-route form and a string-route form.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * T must be reified because it is forwarded as the route type of composable<T>. content is
 * noinline because it is passed on as a value.
 */
inline fun <reified T : Any> NavGraphBuilder.animatedTransitionComposable(noinline content: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit)) {
    // The offset lambda receives the full width, so on a 1080 px screen the entering page starts
    // 540 px to the right.
    val enter: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition)? = {
        slideInHorizontally { it / 2 } + fadeIn()
    }

    val exit: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition)? = {
        slideOutHorizontally() + fadeOut()
    }

    val popEnter: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition)? = {
        slideInHorizontally() + fadeIn()
    }

    // On back navigation the popped page leaves by half its width to the right, mirroring the
    // forward enter.
    val popExit: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition)? = {
        slideOutHorizontally { it / 2 } + fadeOut()
    }
    // Аналог composable<T> с анимацией.
    composable<T>(
        enterTransition = enter,
        exitTransition = exit,
        popEnterTransition = popEnter,
        popExitTransition = popExit,
        content = content
    )
}

/**
 * Applies the same four transitions to a destination named by a string route.
 */
fun NavGraphBuilder.animatedTransitionComposable(route: String, content: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit)) {
    composable(
        route = route,
        enterTransition = {
            slideInHorizontally { it / 2 } + fadeIn()
        },
        exitTransition = {
            slideOutHorizontally() + fadeOut()
        },
        popEnterTransition = {
            slideInHorizontally() + fadeIn()
        },
        popExitTransition = {
            slideOutHorizontally { it / 2 } + fadeOut()
        },
        content = content
    )
}
