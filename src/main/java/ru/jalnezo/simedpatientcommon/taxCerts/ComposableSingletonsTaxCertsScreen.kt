/*
 * Provides composable navigation destinations for the tax-certificate feature. The host lambda
 * creates its own nav controller and a nested graph that starts at the taxation list. From the
 * list the user goes to a request page, which can open an identity-document page, or to a PDF
 * viewer. Both view models are taken from the activity, so choices made on the request page are
 * visible to the list page after popping back.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.animatedTransitionComposable

/**
 * The back stack entry is not used; the page renders with no route arguments.
 */
internal val identityDocumentLambda: @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    IdentityDocumentPage()
}

internal val pdfViewerLambda: @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    PdfViewer()
}

/**
 * The nav controller is remembered in this composition, so the nested back stack lasts only as
 * long as this destination stays composed.
 */
internal val taxCertsNavHostLambda: @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    val activity = LocalActivity.current as ComponentActivity
    val navController: NavHostController = rememberNavController()
    // View models are scoped to the activity so they are shared with other screens
    val taxationListViewModel = viewModel<TaxationListViewModel>(activity)
    val userDataViewModel: UserDataViewModel = viewModel<UserDataViewModel>(activity)
    ExitAppBackHandler()
    NavHost(
        navController = navController,
        startDestination = TaxationListRoute
    ) {
        animatedTransitionComposable<TaxationListRoute> {
            // The callbacks are remembered per navController, so recompositions pass the same
            // lambda instances.
            TaxationListPage(
                onCreate = remember(navController) { { navController.navigate(TaxationRequestRoute) } },
                onBack = remember(navController) { { navController.navigate(TaxationCertViewRoute) } }
            )
        }
        animatedTransitionComposable<TaxationRequestRoute> {
            TaxationRequestPage(
                onIdentity = remember(navController) { { navController.navigate(TaxationIdentityDocRoute) } },
                onPop = remember(navController) { { navController.popBackStack() } },
                onUser = remember(taxationListViewModel, userDataViewModel, navController) { { patient, year ->
                    if (year > 0)
                        // The year is applied only when it is positive, so passing 0 keeps the
                        // current year.
                        taxationListViewModel.year = year
                    // A null patient leaves both the active user id and the selected user
                    // unchanged, which keeps the two view models consistent.
                    if (patient != null) {
                        userDataViewModel.activeUser = patient.PatientId
                        taxationListViewModel.user = patient
                    }
                    // This always pops back to the list, whichever arguments were supplied.
                    navController.popBackStack()
                }},
            )
        }
        animatedTransitionComposable<TaxationIdentityDocRoute> {
            // Delegates to the shared lambda, passing this scope and the back stack entry.
            identityDocumentLambda(this, it)
        }
        animatedTransitionComposable<TaxationCertViewRoute> {
            pdfViewerLambda(this, it)
        }
    }
}
