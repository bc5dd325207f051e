package ru.jalnezo.simedpatientcommon.core

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import kotlin.reflect.KClass
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel

/**
 * True when this destination or any parent in its hierarchy has the route class; a null
 * destination gives false.
 */
fun NavDestination?.isRouteInHierarchy(route: KClass<*>) = this
    ?.hierarchy?.any { it.hasRoute(route) } == true

@Composable
fun rememberAppState(
    controller: NavHostController = rememberNavController(),
    flag: Boolean
): AppState {
    // Throws when there is no activity or it is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    // Scoped to the activity, so these view models are shared across destinations and outlive
    // navigation between them.
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val profileNavigationModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = context)
    val eMRViewModel: EMRViewModel = viewModel(viewModelStoreOwner = context)
    val recordsViewModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationsViewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationDialogViewModel: NotificationDialogViewModel = viewModel(viewModelStoreOwner = context)
    val database = remember { ApplicationDataManager.getInstance(context).database }
    // Rebuilt only when controller changes; a new flag or reloaded clinic and branch ids alone
    // keep the old AppState.
    return remember(controller) {
        AppState(
            DataPathDefault.clinicIdLoadFromXml(context),
            DataPathDefault.branchIdLoadFromXml(context),
            flag,
            database,
            controller,
            userDataViewModel,
            profileNavigationModel,
            eMRViewModel,
            recordsViewModel,
            notificationsViewModel,
            notificationDialogViewModel
        )
    }
}
