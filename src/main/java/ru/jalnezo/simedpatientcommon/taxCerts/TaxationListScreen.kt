/*
 * Builds one navigation graph on the caller's controller that starts at the certificate list. The
 * list and request pages never touch the controller themselves: they get navigation lambdas built
 * here. The request page's result is written into vm and into the activity-wide UserDataViewModel
 * before the graph pops back.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.animatedTransitionComposable

/**
 * The tax certificates graph: list, request form, identity document editor and certificate viewer
 * on the nested controller.
 */
@Composable
fun TaxationListScreen(controller: NavHostController, vm: TaxationListViewModel) {
    val activity = LocalActivity.current as ComponentActivity
    // The view model is scoped to the activity, so other screens of this activity share the
    // instance and see the active user changed below.
    val userDataViewModel: UserDataViewModel = viewModel<UserDataViewModel>(activity)
    ExitAppBackHandler()
    NavHost(
        navController = controller,
        startDestination = TaxationListRoute
    ) {
        animatedTransitionComposable<TaxationListRoute> {
            // remember(controller) keeps each lambda the same object while the controller stays
            // the same, so recomposition does not hand the page new callbacks.
            TaxationListPage(
                navigateToTaxationRequest = remember(controller) { { controller.navigate(TaxationRequestRoute) } },
                navigateToDocViewer = remember(controller) { { controller.navigate(TaxationCertViewRoute) } }
            )
        }
        animatedTransitionComposable<TaxationRequestRoute> {
            TaxationRequestPage(
                navigateToEditIdentityDoc = remember(controller) { { controller.navigate(TaxationIdentityDocRoute) } },
                navigateBack = remember(controller) { { controller.popBackStack() } },
                onDone = remember(vm, userDataViewModel, controller) { { patient, year ->
                    // Only a positive year replaces the current one.
                    if (year > 0) vm.setYear(year)
                    // With no patient picked, only the year can change and both models keep their
                    // current user.
                    if (patient != null) {
                        // The shared model records the chosen PatientId as the active user, while
                        // vm receives the whole patient record for this graph.
                        userDataViewModel.setActiveUser(patient.PatientId)
                        vm.setUser(patient)
                    }
                    // The pop runs in every case, even when nothing changed, so finishing the
                    // request page always returns to the previous destination.
                    controller.popBackStack()
                }},
            )
        }
        animatedTransitionComposable<TaxationIdentityDocRoute> {
            IdentityDocumentPage()
        }
        animatedTransitionComposable<TaxationCertViewRoute> {
            PdfViewer()
        }
    }
}
