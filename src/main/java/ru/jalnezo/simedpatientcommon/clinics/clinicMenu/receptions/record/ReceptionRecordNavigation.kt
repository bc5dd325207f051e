/*
 * Hosts a multi-step reception booking flow inside an outer navigation graph. The two extension
 * functions navigate to its route. ReceptionRecordScreen registers that route as a destination
 * holding a nested NavHost of record pages. Page order comes from ReceptionRecordViewModel: onNext
 * calls incPageIndex and then navigates to the route mapped from nextPage, while onBack either
 * calls onExit at index 1 or calls decPageIndex and pops the nested stack. All view models are
 * scoped to the activity, so the pages and this destination share one record state. On entry the
 * clinic id is always set, and the DMS model refreshes on each non-null active user.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.collectLatest
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionPage
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel

// Route for each page of the record chain
private val destinations = mapOf(
    RecordPage.StartRecord to StartRecordRoute,
    RecordPage.SelectDoctor to SelectDoctorRoute,
    RecordPage.SelectServices to SelectServicesRoute,
    RecordPage.SelectWorker to SelectWorkerRoute(false),
    RecordPage.SelectWorkerAndBranch to SelectWorkerRoute(true),
    RecordPage.SelectDate to SelectDateTimeRoute,
    RecordPage.ConfirmRecord to ConfirmRecordRoute
)

/**
 * Reads the clinic id through DataPathDefault.clinicIdLoadFromXml with the controller's context,
 * so callers pass only the branch id.
 */
fun NavController.navigateToReceptionRecord(branchId: Int, navOptions: NavOptions? = null) {
    this.navigate(ReceptionRecordRoute(
        medorgId = DataPathDefault.clinicIdLoadFromXml(context),
        branchId = branchId
    ), navOptions)
}

/**
 * Overload for callers that already know the clinic; both overloads build the same
 * ReceptionRecordRoute.
 */
fun NavController.navigateToReceptionRecord(clinicId: Int, branchId: Int, navOptions: NavOptions? = null) {
    this.navigate(ReceptionRecordRoute(
        medorgId = clinicId,
        branchId = branchId
    ), navOptions)
}

fun NavGraphBuilder.ReceptionRecordScreen(
    onRecordChainSuccess: (String) -> Unit,
    onExit: () -> Unit
) {
    composable<ReceptionRecordRoute> { it ->
        val args = it.toRoute<ReceptionRecordRoute>()
        val medorgId = args.medorgId
        val branchId = args.branchId

        // Passing the activity to viewModel scopes every model below to the activity, so all
        // nested pages see the same instances. The cast throws if the current activity is null or
        // not a ComponentActivity.
        val activity = (LocalActivity.current as ComponentActivity)
        val recordModel: ReceptionRecordViewModel = viewModel(activity)
        val createModel: CreateReceptionRecordViewModel = viewModel(activity)
        val userModel: UserDataViewModel = viewModel(activity)
        val dmsModel: DMSViewModel = viewModel(activity)

        // The start route is chosen once, on first composition. The !! throws if startPage has no
        // entry in destinations.
        val startDestination = remember {
            destinations[recordModel.startPage]!!
        }

        val navController = rememberNavController()
        val currentBackStackEntry by navController.currentBackStackEntryAsState()

        // The lambda is remembered once but reads recordModel on each call. The index is advanced
        // before nextPage is read, so the lookup sees the model's updated state.
        val onNext: () -> Unit = remember {
            {
                recordModel.incPageIndex()
                navController.navigate(destinations[recordModel.nextPage]!!)
            }
        }
        val onBack: () -> Unit = remember {
            {
                // At index 1, back leaves the whole flow through onExit instead of popping the
                // nested stack. Otherwise the index and the nested back stack step back together,
                // which keeps them in line with each other.
                if (recordModel.currentPageIndex == 1) {
                    onExit()
                } else {
                    recordModel.decPageIndex()
                    navController.popBackStack()
                }
            }
        }

        // collectLatest cancels handling of an older user when a newer one arrives. Null users are
        // skipped, so the DMS model keeps its last data.
        LaunchedEffect(Unit) {
            userModel.activeUser.collectLatest { user ->
                if (user != null)
                    dmsModel.update(user.PatientId)
            }
        }
        // Runs once per entry into composition. The branch id is only taken from the route when
        // the model's value is 0 or negative. For example, a stored branch 3 is kept even if the
        // route carries 5.
        LaunchedEffect(Unit) {
            recordModel.setMedorganizationId(medorgId)
            if (recordModel.branchId.value <= 0)
                recordModel.setBranchId(branchId)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            // Both flags are false while the back stack entry is still null, so on the first frame
            // the header shows back and does not ignore kind.
            val isConfirmPage = currentBackStackEntry?.destination?.isRouteInHierarchy(ConfirmRecordRoute::class) ?: false
            val isStartPage = currentBackStackEntry?.destination?.isRouteInHierarchy(StartRecordRoute::class) ?: false
            RecordHeader(
                showBack = !isConfirmPage,
                ignoreKind = isStartPage
            )

            // Forward entry slides in from a full width to the right. Pop exit slides out by half
            // the width with a fade.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = { slideInHorizontally(initialOffsetX = { it }) },
                exitTransition = { slideOutHorizontally().plus(fadeOut()) },
                popEnterTransition = { slideInHorizontally() },
                popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }).plus(fadeOut()) },
                builder = {
                    composable<StartRecordRoute> {
                        ReceptionRecordStartPage(onNext)
                    }
                    composable<SelectDoctorRoute> {
                        // This page takes its medorgId from the route.
                        DoctorSelectionPage(
                            clinicId = medorgId,
                            onNext = onNext,
                            onBack = onBack
                        )
                    }
                    composable<SelectServicesRoute> {
                        ServiceSelectionPage(onBack = onBack, onNext = onNext)
                    }
                    composable<SelectWorkerRoute> {
                        // One route class serves both SelectWorker (false) and
                        // SelectWorkerAndBranch (true); the flag is read from the route's
                        // arguments.
                        val isBranchRequest = it.toRoute<SelectWorkerRoute>().isBranchRequest
                        WorkerSelectionPage(useBranchSelect = isBranchRequest, onBack = onBack, onNext = onNext)
                    }
                    composable<SelectDateTimeRoute> {
                        // Calls reset on CreateReceptionRecordViewModel before advancing, so the
                        // following page starts from a cleared create state.
                        DateTimeSelectionPage(onBack = onBack, onNext = {
                            createModel.reset()
                            onNext()
                        })
                    }
                    composable<ConfirmRecordRoute> {
                        RecordConfirmationPage(onBack = onBack, onRecordChainSuccess = onRecordChainSuccess)
                    }
                }
            )
        }
    }
}
