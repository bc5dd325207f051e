/*
 * Adds the EMR screen to the navigation graph under the typed EMRRoute, and lets callers navigate
 * there with the given options.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

fun NavController.navigateToEMR(navOptions: NavOptions) = navigate(EMRRoute, navOptions)

fun NavGraphBuilder.EMRScreen() {
    composable<EMRRoute>(content = `ComposableSingletons$EMRNavigationKt`.emrScreen)
}
