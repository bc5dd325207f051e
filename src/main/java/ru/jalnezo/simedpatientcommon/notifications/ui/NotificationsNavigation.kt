/*
 * Builds the notifications section of the app's navigation graph and provides NavController
 * helpers that open it. The list route hosts its own inner NavHost with "list", "info/{id}" and
 * "add_profile" pages. The messages route shows the dialog page beside it in the outer graph.
 * Every view model is obtained with the activity as its store owner, so the inner pages, the
 * user-selection wrapper and the screens reached through the outer callbacks share the same
 * instances. Booking from a notification goes from onRecord to showSelectUser, then to the
 * NextFragment result, then to startRecord, and ends with navigateToRecord.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navigation
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.toRoute
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserContext
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationListViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Always opens the list as top level, so back exits the app. Because navOptions is required and
 * has no Boolean before it, this overload cannot be confused with the next one.
 */
fun NavController.navigateToNotifications(
    navOptions: NavOptions
) = navigate(
    route = NotificationsListRoute(isTopLevel = true),
    navOptions = navOptions
)

/**
 * When isTopLevel is false, the list's ExitAppBackHandler is disabled and back returns to the
 * previous screen.
 */
fun NavController.navigateToNotifications(
    isTopLevel: Boolean,
    navOptions: NavOptions? = null,
) {
    this.navigate(route = NotificationsListRoute(isTopLevel = isTopLevel), navOptions)
}

/**
 * The list is always opened as top level, with openNotification set. The list's LaunchedEffect
 * then pushes that notification's info page inside the inner NavHost.
 */
fun NavController.navigateToNotification(
    notificationId: Int,
    navOptions: NavOptions? = null,
) {
    this.navigate(route = NotificationsListRoute(
        isTopLevel = true,
        openNotification = notificationId
    ), navOptions)
}

/**
 * The dialog page takes its content from NotificationDialogViewModel, which the list's reminder
 * branch fills before it invokes navigateToNotificationMessages.
 */
fun NavController.navigateToNotificationMessages(
    navOptions: NavOptions? = null,
) {
    this.navigate(route = NotificationsMessagesRoute, navOptions)
}

/**
 * Each callback leaves the notifications section. The handlers below call it only after they have
 * set the target screen's view model or the active user.
 */
fun NavGraphBuilder.NotificationsScreen(
    navigateToRecord: () -> Unit,
    navigateToReceptionRecords: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateToProfile: () -> Unit,
    navigateToNotificationMessages: () -> Unit,
    navigateToReception: (NotificationApp) -> Unit,
    navigateToTaxation: () -> Unit
) {
    // The start destination uses the default NotificationsListRoute arguments.
    navigation<NotificationsRoute>(
        startDestination = NotificationsListRoute(),
    ) {
        composable<NotificationsListRoute> { backStackEntry ->
            val params = backStackEntry.toRoute<NotificationsListRoute>()
            // The activity is the ViewModelStoreOwner for every view model below and the target of
            // runOnUiThread and Toast calls.
            val activity = LocalActivity.current as ComponentActivity
            // The inner controller is separate from the outer graph's controller. "info",
            // "add_profile" and popBackStack calls inside this entry act only on its own back
            // stack.
            val navController = rememberNavController()
            val userData: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
            val viewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = activity)
            val receptionRecordViewModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
            val receptionRecordsViewModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = activity)
            val emrViewModel: EMRViewModel = viewModel(viewModelStoreOwner = activity)
            val profileNavigationModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = activity)
            val taxCertsVm: TaxationListViewModel = viewModel(viewModelStoreOwner = activity)
            val notificationDialogModel: NotificationDialogViewModel = viewModel(viewModelStoreOwner = activity)
            // Stays null until the activeUser flow emits.
            val currentUser = userData.activeUser.collectAsState(null)
            // Keeps the notification chosen in onRecord until the user-selection flow reports back
            // through onFragmentResult.
            val selectedNotification = remember { mutableStateOf<NotificationApp?>(null) }

            ExitAppBackHandler(enabled = params.isTopLevel)

            // Reloads all notifications on every resume, including when the user returns from the
            // record, EMR, profile or taxation screens.
            LifecycleEventEffect(event = Lifecycle.Event.ON_RESUME) {
                viewModel.updateAllNotifications()
            }

            // Open the requested notification after a short delay
            LaunchedEffect(params.openNotification) {
                // Keyed on openNotification, so this effect reruns only when that value changes. A
                // null id becomes 0 and is skipped. For example, openNotification = 42 waits 250
                // ms and then navigates to "info/42".
                val notificationId = params.openNotification ?: 0
                if (notificationId > 0) {
                    delay(250)
                    navController.navigate("info/${notificationId}")
                }
            }

            val onAddProfile = {
                navController.navigate("add_profile")
            }

            // Ignores the argument it is given. It acts only when onRecord has stored a
            // notification beforehand.
            val onFragmentResult = NextFragment { _ ->
                if (selectedNotification.value != null) {
                    val user = currentUser.value!!
                    // The notification's remoteMessageId goes both to the notifications view model
                    // and to startRecord as its source id. recordObjectType is converted through
                    // PromotionRecordType.fromInt.
                    viewModel.onStartRecord(user, selectedNotification.value!!.remoteMessageId)
                    receptionRecordViewModel.startRecord(
                        activity, PromotionRecordType.fromInt(
                            selectedNotification.value!!.recordObjectType
                        ), selectedNotification.value!!.recordObjectID,
                        RecordSourceType.Notification, selectedNotification.value!!.remoteMessageId
                    ) {
                        // The completion callback may not run on the main thread, so navigation is
                        // posted to the UI thread.
                        activity.runOnUiThread {
                            navigateToRecord()
                        }
                    }
                }
            }

            // Provides showSelectUser and showUserRegistration to the NavHost content.
            // onAddProfile and onFragmentResult connect the selection flow to this screen.
            SelectUserContext(
                navigateToAddProfile = onAddProfile,
                fragment = onFragmentResult
            ) { showSelectUser, showUserRegistration ->
                NavHost(
                    navController,
                    "list",
                    modifier = Modifier.background(Color.White)
                ) {
                    // Enters sliding in from half the width and leaves to the left. A pop reverses
                    // this and exits toward half the width. The info page repeats these
                    // transitions.
                    composable(
                        "list",
                        enterTransition = {
                            slideInHorizontally(
                                initialOffsetX = { it / 2 }
                            ) + fadeIn()
                        },
                        exitTransition = {
                            slideOutHorizontally() + fadeOut()
                        },
                        popEnterTransition = {
                            slideInHorizontally() + fadeIn()
                        },
                        popExitTransition = {
                            slideOutHorizontally(
                                targetOffsetX = { it / 2 }
                            ) + fadeOut()
                        }
                    ) {
                        // Reception-record reminders skip the info page. They are marked read,
                        // handed to the dialog model, and the outer messages route is opened.
                        // Every other type pushes "info/<notificationId>".
                        NotificationsListPage(navigateToInfo = {
                            val type = ApplicationNotificationType.getValue(it.objectType)
                            if (type == ApplicationNotificationType.ReceptionRecordReminder) {
                                viewModel.readNotification(it.notificationId)
                                notificationDialogModel.setData(it)
                                navigateToNotificationMessages.invoke()
                            } else navController.navigate("info/${it.notificationId}")
                        })
                    }
                    // The id is declared IntType. If arguments are missing, the page receives -1.
                    composable(
                        "info/{id}",
                        arguments = listOf(navArgument("id") { type = NavType.IntType }),
                        enterTransition = {
                            slideInHorizontally(
                                initialOffsetX = { it / 2 }
                            ) + fadeIn()
                        },
                        exitTransition = {
                            slideOutHorizontally() + fadeOut()
                        },
                        popEnterTransition = {
                            slideInHorizontally() + fadeIn()
                        },
                        popExitTransition = {
                            slideOutHorizontally(
                                targetOffsetX = { it / 2 }
                            ) + fadeOut()
                        }
                    ) { backStack ->
                        val id = backStack.arguments?.getInt("id") ?: -1
                        // onDelete pops the info page first and then deletes that single
                        // notification. The toast is posted to the UI thread.
                        NotificationPage(id, onDelete = {
                            navController.popBackStack()
                            viewModel.deleteNotifications(listOf(it))
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Сообщение удалено", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }, onRecord = {
                            selectedNotification.value = it
                            showSelectUser()
                        }, onReview = {
                            navigateToReception.invoke(it)
                        }, onShowRecord = { notification, active ->
                            val userBarcode = notification.userBarcode
                            if (userBarcode != null) {
                                // Ids of 0 or below count as not found, and the active user stays
                                // unchanged. The record list is opened either way, at objectId,
                                // with the given active flag.
                                val userId = userData.getUserIdByBarcode(userBarcode)
                                if (userId > 0)
                                    userData.setActiveUser(userId)
                            }
                            receptionRecordsViewModel.setInitialItemId(notification.objectId, active)
                            navigateToReceptionRecords.invoke()
                        }, onShowEMR = {
                            try {
                                // Any exception from the barcode lookup or the database query is
                                // swallowed, so navigateToEMR still runs, possibly without the
                                // initial item being set.
                                val userBarcode = it.userBarcode
                                if (userBarcode != null) {
                                    val userId = userData.getUserIdByBarcode(userBarcode)
                                    if (userId > 0)
                                        userData.setActiveUser(userId)
                                }
                                val objectId = it.objectId
                                if (objectId != null) {
                                    // Maps the document guid in objectId to its reception guid.
                                    // The EMR tab and initial item are set only when a guid is
                                    // found.
                                    val guid = ApplicationDataManager.getInstance(activity).database.getReceptionGuidByDocumentGuid(objectId)
                                    if (guid != null) {
                                        emrViewModel.setCurrentTab(0)
                                        emrViewModel.setInitialItemId(guid)
                                    }
                                }
                            } catch (_: Exception) {}
                            navigateToEMR.invoke()
                        }, onShowContract = {
                            val userBarcode = it.userBarcode
                            if (userBarcode != null) {
                                val userId = userData.getUserIdByBarcode(userBarcode)
                                if (userId > 0) {
                                    // Contracts use setCurrentUser, not setActiveUser. The
                                    // "profile_info" destination is remembered only when the
                                    // barcode resolves to a user. navigateToProfile is called in
                                    // every case.
                                    userData.setCurrentUser(userId)
                                    profileNavigationModel.rememberDestination("profile_info")
                                }
                            }
                            navigateToProfile.invoke()
                        }, onShowTaxation = {
                            val userBarcode = it.userBarcode
                            if (userBarcode != null) {
                                val userId = userData.getUserIdByBarcode(userBarcode)
                                if (userId > 0)
                                    // The certificate is set from objectId even when no user was
                                    // matched.
                                    userData.setActiveUser(userId)
                            }
                            taxCertsVm.setCurrentCert(it.objectId)
                            navigateToTaxation.invoke()
                        })
                    }
                    // Adds the new family member and passes the returned id to
                    // showUserRegistration so the selection flow can continue. It then pops back
                    // to the page underneath.
                    composable("add_profile") {
                        AddProfile(onSubmit = { newUser ->
                            val newUserId = userData.addFamilyMember(newUser)
                            showUserRegistration(newUserId)
                            navController.popBackStack()
                        })
                    }
                }
            }
        }
        // This route is a sibling of the list in the outer graph, so the inner NavHost and its
        // back stack are not involved.
        composable<NotificationsMessagesRoute> {
            NotificationDialogPage()
        }
    }
}
