/*
 * Registers the taxation destination in a navigation graph, and adds a NavController extension
 * that navigates to it through the serializable TaxationRoute object.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.annotation.SuppressLint
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

fun NavController.navigateToTaxation(navOptions: NavOptions) {
    this.navigate(route = TaxationRoute, navOptions = navOptions)
}

/**
 * Each composition of this destination makes its own inner NavController, separate from the outer
 * graph's controller, and passes it with the view model to TaxationListScreen.
 */
@SuppressLint("RestrictedApi")
fun NavGraphBuilder.TaxCertsScreen(){
    // The view model is scoped to the activity, so it is shared with the pages of the graph.
    composable<TaxationRoute>(content = {
        val activity = LocalActivity.current as ComponentActivity
        val controller = rememberNavController()
        val vm = viewModel<TaxationListViewModel>(activity)
        TaxationListScreen(controller, vm)
    })
}
