/*
 * Holds app-wide navigation state and routes notification launch arguments to the matching
 * screens. rememberAppState gets the view models scoped to the activity and the database, then
 * builds one AppState for each NavHostController. Top-level moves go through
 * navigateToTopLevelDestination, which pops back to the graph's start and reuses the target if it
 * is already on top. Notification bundles go through showTargetView, then readArguments, then a
 * handler per notification type; each handler sets view model state, such as the item to open or
 * the active user, before it navigates. View model callbacks are brought back to the UI thread
 * with runOnUiThread.
 */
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
import android.os.Bundle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.navOptions
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranch
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranches
import ru.jalnezo.simedpatientcommon.clinics.clientCard.navigateToClientCard
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.navigateToRegulatoryDocs
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.navigateToEMR
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.navigateToReceptionRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToFAQ
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblems
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotification
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotifications
import ru.jalnezo.simedpatientcommon.profile.navigateToProfile
import ru.jalnezo.simedpatientcommon.questionnaires.navigateToQuestionnaires
import ru.jalnezo.simedpatientcommon.taxCerts.navigateToTaxation

/**
 * True when this destination or any graph that contains it has the given route. A null destination
 * gives null, and the == true check turns that into false.
 */
fun NavDestination?.isRouteInHierarchy(route: KClass<*>) = this
    ?.hierarchy?.any { it.hasRoute(route) } == true

@Composable
fun rememberAppState(
    controller: NavHostController = rememberNavController(),
    flag: Boolean
): AppState {
    // The cast requires the composition to be hosted by a ComponentActivity. Using the activity as
    // the store owner lets every screen share the same view model instances.
    val context = LocalActivity.current as ComponentActivity
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val profileNavigationModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = context)
    val eMRViewModel: EMRViewModel = viewModel(viewModelStoreOwner = context)
    val recordsViewModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationsViewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationDialogViewModel: NotificationDialogViewModel = viewModel(viewModelStoreOwner = context)
    val database = remember { ApplicationDataManager.getInstance(context).database }
    // The state is keyed only on the controller. Clinic and branch IDs are read from XML only when
    // a new controller arrives, and a change to flag alone does not rebuild the state.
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

class AppState (
    val medorgId: Int,
    val branchId: Int,
    val isSingleBranch: Boolean,
    val db: DBHelper,
    val navController: NavHostController,
    val userModel: UserDataViewModel,
    val profileModel: ProfileNavigationModel,
    val emrModel: EMRViewModel,
    val recordsModel: ReceptionRecordsViewModel,
    val notificationsModel: NotificationsViewModel,
    val notificationsDialogModel: NotificationDialogViewModel,
) {

    /**
     * The only user is the delayed EMR tab reset, so that work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Mutable holder filled by readArguments. Its zero defaults are replaced there: missing IDs
     * become -1, and a non-positive clinic falls back to medorgId.
     */
    private class NotificationData {
        var objectType : ApplicationNotificationType? = null
        var objectId: String? = null
        var notificationType: NotificationType? = null
        var notificationId: Int = 0
        var remoteNotificationId: Int = 0
        var clinicId: Int = 0
        var userBarcode: String? = null
        var documentId: String? = null
    }

    /**
     * All top level destinations of the app.
     */
    val topLevelDestinations : List<TopLevelDestination> = TopLevelDestination.entries

    /**
     * Record and client barcode that the UI should show in a review dialog. Only
     * showReceptionRecord sets it, and only when withDialog is true.
     */
    private val _recordForReview = MutableStateFlow<Pair<ReceptionRecord, String>?>(null)
    val recordForReview: StateFlow<Pair<ReceptionRecord, String>?> = _recordForReview.asStateFlow()
    fun resetRecordForReview() {
        _recordForReview.value = null
    }

    /**
     * The destination of the current back stack entry.
     */
    val currentDestination: NavDestination?
        @Composable get() = navController.currentBackStackEntryAsState().value?.destination

    /**
     * The top level destination matching the current destination, if any.
     */
    val currentTopLevelDestination: TopLevelDestination?
        @Composable get() {
            // Returns the first enum entry, in declaration order, whose route equals the current
            // destination. It returns null when there is no destination or it is not a top-level
            // route.
            return TopLevelDestination.entries.firstOrNull { topLevelDestination ->
                currentDestination?.hasRoute(topLevelDestination.route) == true
            }
        }

    /**
     * UI logic for navigating to a top level destination in the app. Top level destinations have
     * only one copy of the destination on the back stack.
     *
     * @param topLevelDestination: The destination the app needs to navigate to.
     */
    fun navigateToTopLevelDestination(topLevelDestination: TopLevelDestination) {
        // MAIN is never navigated to. The back stack is popped to the existing MainPageRoute
        // entry, which is kept because inclusive is false. Nothing happens when the stack is empty
        // or main is already on top.
        if (topLevelDestination == TopLevelDestination.MAIN) {
            if (navController.currentBackStackEntry?.destination != null
                && !navController.currentBackStackEntry?.destination!!.hasRoute(MainPageRoute::class))
                navController.popBackStack(MainPageRoute, false)
            return
        }
        // Either branch yields the same options: pop everything above the graph's start
        // destination, keep the start itself, and launch single-top so there is no duplicate copy.
        val topLevelNavOptions = if (navController.currentBackStackEntry?.destination.isRouteInHierarchy(topLevelDestination.route)) {
            navOptions {
                popUpTo(navController.graph.findStartDestination().id)
                launchSingleTop = true
            }
        }else {
            navOptions {
                popUpTo(navController.graph.findStartDestination().id) {
                }
                launchSingleTop = true
            }
        }

        // This checks the destination being left, before navigation. After 250 ms on the IO scope,
        // the EMR screen's tab is reset to index 0.
        if (navController.currentBackStackEntry?.destination.isRouteInHierarchy(TopLevelDestination.EMR.route)) {
            scope.launch {
                delay(250)
                emrModel.setCurrentTab(0)
            }
        }

        when (topLevelDestination) {
            TopLevelDestination.BRANCHES -> {
                // With several branches the branch list opens. With a single branch, its screen
                // opens directly, using this state's branchId.
                if (!isSingleBranch)
                    navController.navigateToBranches(topLevelNavOptions)
                else
                    navController.navigateToBranch(branchId, topLevelNavOptions)
            }
            TopLevelDestination.WORKERS ->
                navController.navigateToWorkers(topLevelNavOptions)
            TopLevelDestination.SERVICES ->
                navController.navigateToServices(0, topLevelNavOptions)
            TopLevelDestination.BARCODE ->
                navController.navigateToClientCard(topLevelNavOptions)
            TopLevelDestination.EMR ->
                navController.navigateToEMR(topLevelNavOptions)
            TopLevelDestination.RECEPTIONS ->
                navController.navigateToReceptionRecords(topLevelNavOptions)
            TopLevelDestination.PROFILE ->
                navController.navigateToProfile(topLevelNavOptions)
            TopLevelDestination.NOTIFICATIONS ->
                navController.navigateToNotifications(topLevelNavOptions)
            TopLevelDestination.FAQ ->
                navController.navigateToFAQ(topLevelNavOptions)
            TopLevelDestination.TAXATION ->
                navController.navigateToTaxation(topLevelNavOptions)
            TopLevelDestination.QUESTIONNAIRES ->
                navController.navigateToQuestionnaires(topLevelNavOptions)
            TopLevelDestination.REGUL_DOCS -> navController.navigateToRegulatoryDocs(topLevelNavOptions)

            // This branch is unreachable because of the early return for MAIN above.
            TopLevelDestination.MAIN -> ""
        }
    }

    /**
     * UI logic for navigating to a new reception record.
     *
     */
    fun navigateToReceptionRecord(branchId: Int = 0) {
        // Pops back to MainPageRoute and keeps it, so the new record screen sits right above the
        // main page. Single-top prevents a second copy.
        val topLevelNavOptions = navOptions {
            popUpTo(MainPageRoute){

            }
            launchSingleTop = true
        }
        navController.navigateToReceptionRecord(branchId,  topLevelNavOptions)
    }

    /**
     * UI logic for navigating to a new reception record.
     *
     */
    fun navigateToReceptionRecord() {
        // Overload with no arguments that delegates with branch 0.
        navigateToReceptionRecord(0)
    }

    private fun navigateToReceptions(n: NotificationData, needOpen: Boolean) {
        // Adapts parsed notification data to the public overload.
        navigateToReceptions(n.clinicId, n.objectId, n.userBarcode, needOpen)
    }

    /**
     * Sets state on the records and user models, then opens the receptions tab. The clinicId
     * argument is not read.
     */
    fun navigateToReceptions(clinicId: Int,
                             recordId: String?,
                             userBarcode: String?,
                             needOpen: Boolean) {
        // Any exception while setting the records model or the user is swallowed, so the
        // receptions tab still opens.
        try {
            if (recordId != null)
                recordsModel.setInitialItemId(recordId, needOpen)
            if (userBarcode != null)
                // The barcode is resolved to a user ID, and that user becomes active before the
                // records screen loads.
                userModel.setActiveUser(userModel.getUserIdByBarcode(userBarcode))
        } catch (_: Exception) {}
        navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
    }

    /**
     * Check current intent and start new screen with needed view.
     *
     */
    fun showTargetView(context: ComponentActivity, arguments: Bundle?) {

        // A missing bundle or one that cannot be read does nothing.
        val n = readArguments(arguments) ?: return
        // Any exception thrown by a handler below ends the routing silently, without navigating.
        try {
            // Sign-contract results always open the profile. A barcode lookup switches the current
            // user only if it returns a positive ID, and "profile_info" is remembered as the
            // profile's sub-destination.
            if (n.notificationType == NotificationType.SignContractResult) {
                if (n.userBarcode != null) {
                    val userId = userModel.getUserIdByBarcode(n.userBarcode!!)
                    if (userId > 0)
                        userModel.setCurrentUser(userId)
                    profileModel.rememberDestination("profile_info")
                }
                navigateToTopLevelDestination(TopLevelDestination.PROFILE)
                return
            }

            // Results of signing a reception document open the record list and ask for the record
            // to be opened (needOpen true).
            if (n.notificationType == NotificationType.SignReceptionDocumentResult) {
                navigateToReceptions(n, true)
                return
            }

            // Other notifications are routed by their object type. Types not listed are ignored.
            when (n.objectType) {
                ApplicationNotificationType.SiMedMobileProblem -> {
                    try {
                        // A missing or non-numeric id falls back to the problem list.
                        val problemId = Integer.parseInt(n.objectId ?: "")
                        // For example, objectId "42" opens the messages of problem 42.
                        navController.navigateToProblemMessages(problemId.toLong())
                    } catch (ignored: NumberFormatException) {
                        navController.navigateToProblems()
                    }
                }
                ApplicationNotificationType.reception_record ->
                    navigateToReceptions(n, false)

                ApplicationNotificationType.emr_documents -> {
                    if (n.objectId != null)
                        // The document GUID is mapped through the database to its reception GUID,
                        // which selects the item on the EMR screen.
                        emrModel.setInitialItemId(db.getReceptionGuidByDocumentGuid(n.objectId))
                    if (n.userBarcode != null)
                        userModel.setActiveUser(userModel.getUserIdByBarcode(n.userBarcode!!))
                    navigateToTopLevelDestination(TopLevelDestination.EMR)
                }

                // objectId is parsed as a remote message ID, and the first local notification with
                // that ID opens. A null or non-numeric ID, or an empty result (index 0 throws),
                // falls back to the notification list.
                ApplicationNotificationType.DocumentForReviewAdvanced,
                ApplicationNotificationType.notification ->
                    try {
                        val remoteMessageId = Integer.parseInt(n.objectId!!)
                        val mobileNotification = db.ReadNotificationsAtRemoteMessageId(remoteMessageId)[0]
                        navController.navigateToNotification(mobileNotification.notificationId)
                    } catch (ignored: Exception) {
                        navController.navigateToNotifications(false)
                    }

                ApplicationNotificationType.DocumentForReview ->
                    goToReceptionRecordByDocumentId(context, n)

                ApplicationNotificationType.ReceptionRecordReminder -> {
                    // A reminder already stored locally under this object ID opens directly.
                    val notification = db.getNotificationByObjectId(n.objectId)
                    if (notification != null) {
                        goToReceptionReminderDialog(notification)
                        return
                    }

                    // Otherwise it is loaded by remote ID, and the callback is posted to the UI
                    // thread. A null barcode throws here and is caught by the outer handler, so
                    // nothing opens. With no remote ID the notification list opens.
                    if (n.remoteNotificationId > 0) {
                        // NOTE: non UI thread
                        notificationsModel.preloadNotification(
                            n.remoteNotificationId,
                            n.userBarcode!!
                        ) { newNotification ->
                            context.runOnUiThread {
                                goToReceptionReminderDialog(newNotification)
                            }

                        }
                    } else goToReceptionReminderDialog(null)

                }

                else -> {}
            }

        } catch (ignored: Exception) {
        }
    }


    /**
     * Read arguments from intent.
     *
     */
    private fun readArguments(
        arguments: Bundle?
    ): NotificationData? {
        // Two bundle layouts are accepted: one keyed by "target_type" and "target_id", and one
        // keyed by "objectType" and "objectId". Any exception makes the whole read return null.
        if (arguments == null) return null
        val result = NotificationData()
        try {
            // A missing "target_type" gives -1, which is expected to map to null and select the
            // second layout.
            result.objectType = ApplicationNotificationType.getValue(arguments.getInt("target_type", -1))
            if (result.objectType == null) {
                // An absent "objectType" gives "", and toInt throws on it, so the read returns
                // null. An unknown numeric type also returns null.
                val objectType = arguments.getString("objectType", "")
                result.objectType = ApplicationNotificationType.getValue(objectType.toInt())
                if (result.objectType == null) return null
                result.objectId = arguments.getString("objectId")
            } else {
                result.objectId = arguments.getString("target_id")
                val type = arguments.getInt("notificationType", -1)
                // notificationType is stored as an enum ordinal, and only the first layout carries
                // it. For example, 1 selects entries[1], while -1 or a value past the last entry
                // leaves it null.
                if (type in NotificationType.entries.indices) {
                    result.notificationType = NotificationType.entries[type]
                }
            }

            // The remote ID arrives as a string, defaulting to "-1". A non-numeric value fails the
            // whole read.
            val notificationId = arguments.getString("notificationId", "-1")
            result.remoteNotificationId = notificationId.toInt()

            result.notificationId = arguments.getInt("notificationLocalId", -1)
            result.clinicId = arguments.getInt("clinic_id", -1)

            result.userBarcode = arguments.getString("clientCard")
            result.documentId = arguments.getString("DOC_ID")

            // A missing (-1) or zero clinic ID falls back to this app's medorgId.
            if (result.clinicId <= 0)
                result.clinicId = medorgId
        } catch (ignored: Exception) {
            return null
        }
        return result
    }

    fun navigateToReceptionByDocumentId(context: ComponentActivity, clinicId: Int, documentId: Int, barcode: String, withDialog: Boolean) {
        // Non-positive document IDs are ignored.
        if (documentId <= 0) return

        // The lookup always uses this state's branchId. The callback is posted to the UI thread
        // before the record is shown.
        recordsModel.getRecordByDocumentId(clinicId, branchId, barcode, documentId) { newRecord ->
            context.runOnUiThread {
                showReceptionRecord(clinicId, branchId, newRecord, barcode, withDialog)
            }
        }
    }

    private fun goToReceptionRecordByDocumentId(
        context: ComponentActivity,
        n: NotificationData
    ) {
        var documentId = -1
        // "DOC_ID" is preferred. When it is absent or not numeric, documentId stays -1. For
        // example, DOC_ID "17" opens document 17 with the dialog.
        try {
            documentId =
                if (n.documentId != null)
                    Integer.parseInt(n.documentId!!)
                else -1
        } catch (ignored: Exception) {}

        // A document id taken from the object id opens the record without the review dialog
        var needDialog = true
        // For example, with no DOC_ID and objectId "9", document 9 opens without the dialog. If
        // neither ID parses, nothing happens.
        if (documentId < 0) {
            try {
                documentId = n.objectId!!.toInt()
                needDialog = false
            } catch (ignored: Exception) {
                return
            }
        }
        // A null barcode throws here, and the exception propagates to showTargetView's catch.
        navigateToReceptionByDocumentId(context, n.clinicId, documentId, n.userBarcode!!, needDialog)
    }

    /**
     * A null reminder opens the notification list. Otherwise the dialog model gets the
     * notification before the messages screen opens, so the screen finds its data.
     */
    private fun goToReceptionReminderDialog(notification: NotificationApp?) {
        if (notification == null) {
            navController.navigateToNotifications(false)
        } else {
            notificationsDialogModel.setData(notification)
            navController.navigateToNotificationMessages()
        }
    }

    /**
     * Without a record the receptions tab opens. With withDialog, the record and barcode are
     * published through recordForReview. Otherwise the record is opened by its internetEntryGUID.
     */
    private fun showReceptionRecord(clinicId: Int, branchId: Int, record: ReceptionRecord?, barcode: String, withDialog: Boolean) {
        if (record == null)
            navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
        else if (withDialog)
            _recordForReview.value = Pair(record, barcode)
        else
            navigateToReceptions(clinicId, record.internetEntryGUID, barcode, true)
    }
}
