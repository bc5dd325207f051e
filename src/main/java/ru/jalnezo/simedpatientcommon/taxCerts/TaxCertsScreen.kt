package ru.jalnezo.simedpatientcommon.taxCerts

import android.annotation.SuppressLint
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * Navigates to TaxationRoute, the destination that TaxCertsScreen registers.
 */
fun NavController.navigateToTaxation(navOptions: NavOptions) {
    this.navigate(route = TaxationRoute, navOptions = navOptions)
}

@SuppressLint("RestrictedApi")
fun NavGraphBuilder.TaxCertsScreen(){
    // The view model is scoped to this back stack entry and built by BaseViewModel.Factory with
    // the composition's context.
    composable<TaxationRoute>(content = {
        val context = LocalContext.current
        val controller = LocalNavHostController.current
        val vm = viewModel<TaxationListViewModel>(factory = BaseViewModel.Factory(context))
        TaxationListScreen(controller, vm)
    })
}
