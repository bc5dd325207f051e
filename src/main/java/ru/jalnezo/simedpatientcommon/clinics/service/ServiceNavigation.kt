/*
 * Moves the user through three linked screens: a clinic's doctors, one doctor's services, and one
 * service. Before each navigate call, the NavController extensions load the doctor or service from
 * the local database into activity-scoped ViewModels. The composable destinations then fetch the
 * same ViewModel instances by passing the activity as their store owner. ServicesScreen registers
 * the destinations, copies the doctor filter between the first two screens, and from the service
 * screen prepares a reception record before handing off to the record flow.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.animatedTransitionComposable

fun NavController.navigateToServices(branchId: Int = 0, navOptions: NavOptions? = null) {
    // The context is cast to ComponentActivity, so this throws if the NavController was built on
    // any other context. Using the activity as the ViewModel owner makes this the instance
    // DoctorsRoute later reads.
    val act = context as ComponentActivity
    val viewModel = ViewModelProvider(act)[DoctorsViewModel::class]
    // reset() runs before update(branchId), so the screen starts from cleared state for the new
    // branch.
    viewModel.reset()
    viewModel.update(branchId)

    // The clinic id comes from DataPathDefault rather than from a parameter, so every route built
    // here carries the stored clinic.
    val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    navigate(DoctorsRoute(medorgId, branchId), navOptions)
}

fun NavController.navigateToDoctor(doctorId: Int, branchId: Int = 0, navOptions: NavOptions? = null) {
    val applicationDataManager = ApplicationDataManager.getInstance(context)
    val doctor = applicationDataManager.database.getDoctor(doctorId)
    // If no doctor matches doctorId, the ViewModel keeps its previous selection, but navigation
    // still happens below.
    if (doctor != null) {
        val act = context as ComponentActivity
        ViewModelProvider(act)[DoctorServicesViewModel::class]
            .setSelectedDoctor(doctor, branchId)
    }

    val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(DoctorServicesRoute(medorgId, branchId, doctorId), navOptions)
}

fun NavController.navigateToService(
    serviceId: Int,
    doctorId: Int,
    branchId: Int = 0,
    navOptions: NavOptions? = null
) {
    val act = context as ComponentActivity
    val viewModel = ViewModelProvider(act)[DoctorServicesViewModel::class]
    val applicationDataManager = ApplicationDataManager.getInstance(context)
    val doctor = applicationDataManager.database.getDoctor(doctorId)
    // The doctor and the service are looked up separately, so a missing one does not stop the
    // other from being set. Navigation proceeds either way.
    if (doctor != null) {
        viewModel.setSelectedDoctor(doctor, branchId)
    }
    val service = applicationDataManager.database.getService(serviceId)
    if (service != null) {
        viewModel.setSelectedService(service)
    }

    val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(ServiceRoute(medorgId, branchId, doctorId, serviceId), navOptions)
}

fun NavGraphBuilder.ServicesScreen(
    navigateToRecord: (Int, Int) -> Unit, //medorgId, branchId
    navigateToDoctor: (Int, Int, Int) -> Unit, //medorgId, branchId, doctorId
    navigateToWorkers: (Int, Int, Int) -> Unit, //medorgId, branchId, doctorId
    navigateToService: (Int, Int, Int, Int) -> Unit, //medorgId, branchId, doctorId, serviceId
    navigateToMainPage: () -> Unit,
    navigateBack: () -> Unit,
) {
    composable<DoctorsRoute> { backStackEntry ->
        val navigationParams = backStackEntry.toRoute<DoctorsRoute>()
        val activity = LocalActivity.current as ComponentActivity
        val doctorsViewModel = viewModel<DoctorsViewModel>(viewModelStoreOwner = activity)
        val doctorServicesViewModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = activity)
        // With the default branchId of 0, the handler receives true. Any other branch id passes
        // false.
        ExitAppBackHandler(navigationParams.branchId == 0)

        // The current doctors filter is copied into the services ViewModel before leaving, so the
        // next screen opens with the same filter.
        val onDoctorClick: (DoctorModel) -> Unit = { doctorModel: DoctorModel ->
            doctorServicesViewModel.setFilter(doctorsViewModel.filter.value)
            navigateToDoctor(navigationParams.medorgId, navigationParams.branchId, doctorModel.id)
        }
        ClinicDoctorsPage(medorgId = navigationParams.medorgId, branchId = navigationParams.branchId, onDoctorClick = onDoctorClick)
    }
    animatedTransitionComposable<DoctorServicesRoute> { backStackEntry ->
        val navigationParams = backStackEntry.toRoute<DoctorServicesRoute>()
        val activity = LocalActivity.current as ComponentActivity
        val doctorsViewModel = viewModel<DoctorsViewModel>(viewModelStoreOwner = activity)
        val doctorServicesViewModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = activity)
        // On back, the filter flows the other way, back into DoctorsViewModel, and only then does
        // navigation pop.
        BackHandler {
            doctorsViewModel.setFilter(doctorServicesViewModel.filter.value)
            navigateBack()
        }

        // Workers are opened for the doctor taken from the route, not from the lambda's argument.
        val onWorkerClick: (Int) -> Unit = {id: Int  ->
            navigateToWorkers(navigationParams.medorgId, navigationParams.branchId, navigationParams.doctorId)
        }
        val onServiceClick: (ServiceModel) -> Unit = {service: ServiceModel  ->
            navigateToService(navigationParams.medorgId, navigationParams.branchId, navigationParams.doctorId, service.id)
        }
        DoctorServicesPage(onWorkerClick, onServiceClick, navigateToMainPage)
    }
    animatedTransitionComposable<ServiceRoute> { backStackEntry ->
        val navigationParams = backStackEntry.toRoute<ServiceRoute>()
        val activity = LocalActivity.current as ComponentActivity
        val doctorServicesViewModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = activity)
        val receptionRecordViewModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
        val selectUserViewModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = activity)

        // Both values are StateFlows held by the activity-scoped ViewModel and filled by
        // navigateToService. Either may be null if the database lookup failed.
        val service by doctorServicesViewModel.selectedService.collectAsState()
        val doctor by doctorServicesViewModel.selectedDoctor.collectAsState()

        // Back from a service clears the selection and jumps to the main page instead of returning
        // to the doctor's services.
        val onBackClick = {
            doctorServicesViewModel.reset()
            navigateToMainPage()
        }
        val onRecordClick = {

            val predefine = ReceptionRecordViewModel.PredefinedValues().apply {
                medorgId = navigationParams.medorgId
                branchId = navigationParams.branchId
                doctorId = navigationParams.doctorId
                // reception_kind defaults to 1. For example, a service with serv_type_id 14
                // switches it to 2, while type 3 stays at 1. With no selected service, the
                // services list is left as constructed and kind stays 1.
                reception_kind = 1
                service?.let { s ->
                    services = listOf(s)
                    if (s.serv_type_id == 14) {
                        reception_kind = 2
                    }
                }
            }

            receptionRecordViewModel.init()
            receptionRecordViewModel.predefinedValues = predefine
            receptionRecordViewModel.setMedorganizationId(navigationParams.medorgId)
            receptionRecordViewModel.setBranchId(navigationParams.branchId)
            receptionRecordViewModel.setSelectedDoctor(doctor)
            receptionRecordViewModel.setDefaultServiceKind()

            selectUserViewModel.showSelectUser {
                // Navigation is wrapped in runOnUiThread so it runs on the main thread whichever
                // thread invokes the showSelectUser callback.
                activity.runOnUiThread {
                    navigateToRecord(navigationParams.medorgId, navigationParams.branchId)
                }
            }
        }
        // The screen receives only the two callbacks. Its data comes from the shared ViewModels
        // populated above.
        ServicePage(onBackClick, onRecordClick)
    }
}

/**
 * Fills all available space with the gray background color and has no content of its own.
 */
@Composable
fun ListBottom() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
    )
}
