/*
 * Defines the type-safe navigation for the clinic branches area: extension helpers on
 * NavController push a route, and BranchesScreen registers a nested graph under BranchesRoute with
 * a branch list, a single-branch page and a map page. The singleBranch argument changes the whole
 * graph: when set, the graph starts directly on that branch's page, the list is not the entry
 * point, and the branch page gets no slide animations and is marked as being in a tab. Record
 * booking and DMS editing are passed up to the caller, while services, workers, promotions and map
 * are reached through navController.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel

/**
 * Unlike the other helpers, navOptions has no default here, so callers must always supply them.
 */
fun NavController.navigateToBranches(navOptions: NavOptions) =
    this.navigate(BranchesRoute, navOptions)

fun NavController.navigateToBranch(
    branchId: Int,
    navOptions: NavOptions? = null
) = this.navigate(BranchRoute(branchId), navOptions)

/**
 * Only branch.branchId is carried in the route, so the page reloads branch data from the id rather
 * than receiving the model.
 */
fun NavController.navigateToBranch(
    branch: BranchDataModel,
    navOptions: NavOptions? = null
) = this.navigate(BranchRoute(branch.branchId), navOptions)

fun NavController.navigateToMap(
    branchId: Int,
    navOptions: NavOptions? = null
) = this.navigate(BranchMapRoute(branchId), navOptions)

/**
 * For example, singleBranch = 5 makes BranchRoute(5) the start destination, while null starts on
 * BranchListRoute.
 */
fun NavGraphBuilder.BranchesScreen(
    navController: NavController,
    navigateToRecord: (Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    singleBranch: Int?,
    branchAdditionalInfo: (@Composable () -> Unit)?,
    branchBottomInfo: (@Composable () -> Unit)?,
    showPromotionsOnBranchPage: Boolean,
    showPromotionsOnMainPage: Boolean
) = navigation<BranchesRoute>(
    startDestination = if (singleBranch != null) BranchRoute(singleBranch) else BranchListRoute
) {
    // From the list, choosing a branch pushes BranchRoute with its id, and booking from the list
    // always calls navigateToRecord with 0.
    this.composable<BranchListRoute> {
        BranchesPage(
            showPromotionsOnMainPage,
            onShowPromotion = {
                navController.navigateToPromotionView()
            },
            navigateToEditDMS = navigateToEditDMS,
            navigateToBranch = { branch: BranchDataModel ->
                navController.navigateToBranch(branch)
            },
            navigateToRecord = { navigateToRecord(0) }
        )
    }

    // Slide animations are only used when the branch page is not the graph's start destination
    this.composable<BranchRoute>(
        enterTransition = if (singleBranch == null) ({ slideInHorizontally() { it } }) else null,
        exitTransition = null,
        popEnterTransition = if (singleBranch == null) ({ slideInHorizontally() }) else null,
        popExitTransition = if (singleBranch == null) ({ slideOutHorizontally { it } }) else null
    ) {
        // The route is decoded from the back stack entry's arguments, and its branchId is reused
        // by the services, workers and map callbacks.
        val route = it.toRoute<BranchRoute>()
        // Back navigation simply pops the back stack, and isInTab is true exactly when the graph
        // was built for a single branch.
        BranchPage(
            branchId = route.branchId,
            showPromotionsOnBranchPage,
            isInTab = singleBranch != null,
            branchAdditionalInfo,
            branchBottomInfo,
            onShowPromotion = {
                navController.navigateToPromotionView()
            },
            navigateToRecord = navigateToRecord,
            navigateToServicePage = {
                navController.navigateToServices(route.branchId)
            },
            navigateToWorkersPage = {
                navController.navigateToWorkers(route.branchId)
            },
            navigateToMapPage = {
                navController.navigateToMap(
                    branchId = route.branchId
                )
            },
            navigateToEditDMS = navigateToEditDMS,
            navigateBack = {
                navController.popBackStack()
            }
        )
    }
    // The map page always slides in from the right edge (offset equals full width) and exits left,
    // whatever singleBranch is.
    this.composable<BranchMapRoute>(
        enterTransition = { slideInHorizontally { it } },
        exitTransition = { slideOutHorizontally() },
        popEnterTransition = { slideInHorizontally() },
        popExitTransition = { slideOutHorizontally { it } }
    ) {
        // Only the branch id is passed, so the map page resolves the branch location itself.
        YandexMapPage(
            branchId = it.toRoute<BranchMapRoute>().branchId
        )
    }

}
