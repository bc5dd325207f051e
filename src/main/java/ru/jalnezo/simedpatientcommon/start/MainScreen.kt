/*
 * Builds the app's main Compose screen: a modal navigation drawer around a scaffold with a top
 * bar, a floating navigation bar and a NavHost that holds the feature screens. View models are
 * taken from the hosting activity and handed to the screens through callbacks, so pages and
 * dialogs share one set of instances. Effects load notifications, follow the active user, register
 * broadcast receivers and pass both the launch intent and later intents to the app state. A
 * booking-in-progress flag, derived from the back stack, gates navigation: on the confirmation
 * page, drawer and notification taps open a confirmation dialog instead of navigating, and leaving
 * the booking flow resets the booking view models. Keyboard visibility is measured from the window
 * frame to hide the floating bar, and the two helpers below handle logout's activity switch and
 * drawer rows.
 */
package ru.jalnezo.simedpatientcommon.start

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchMapRoute
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesScreen
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToMap
import ru.jalnezo.simedpatientcommon.clinics.clientCard.ClientCardScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsPageContent
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorker
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionViewModel
import ru.jalnezo.simedpatientcommon.clinics.faq.FAQScreen
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionScreen
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.ServicesScreen
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToDoctor
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToService
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.rememberAppState
import ru.jalnezo.simedpatientcommon.mainScreen.FloatingNavigationBar
import ru.jalnezo.simedpatientcommon.mainScreen.MainPage
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsScreen
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotifications
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentScreen
import ru.jalnezo.simedpatientcommon.profile.ProfileScreen
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentDialogs
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserSelectDialogs
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddFamilyProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionnairesScreen
import ru.jalnezo.simedpatientcommon.taxCerts.TaxCertsScreen
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRequestViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Starts clazz from activity and then finishes activity, so Back from the new screen does not
 * return here; logout uses it to open the phone login screen.
 */
private fun startNewActivity(activity: ComponentActivity, clazz: Class<*>) {

    val mainIntent =
        Intent(activity, clazz)
    // The start comes before finish so the new activity is launched while this one is still alive.
    activity.startActivity(mainIntent)
    activity.finish()
}

/**
 * The main screen of the application: a navigation drawer around a scaffold whose body is a [NavHost].
 * The start route is [MainPageRoute] or [BranchesRoute], depending on [DataPathDefault.useMainScreen].
 */
@Suppress("NAME_SHADOWING")
@OptIn(
    ExperimentalMaterial3Api::class)
/**
 * A non-null clinicId switches the screen into single-clinic mode. It becomes true in the
 * rememberAppState flag, is the initialPage of MainPage and the singleBranch of BranchesScreen,
 * and enables promotions on the branch page.
 */
@Composable
fun MainScreen(
    drawerContent: @Composable () -> Unit = {},
    clinicId: Int? = null,
    branchesContent: (@Composable () -> Unit)? = null,
    profileContent: (@Composable () -> Unit)? = null,
    isMainPageEnabled: Boolean = true,
    clientCardContent: @Composable ((userData: UserDataModel) -> Unit) = {},
) {
    // The screen needs a ComponentActivity host. The activity serves as the view model store
    // owner, the new-intent source, the settings context and the starter of the login activity.
    val activity : ComponentActivity = (LocalActivity.current as ComponentActivity)

    val appState = rememberAppState(flag = clinicId != null)
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val navController = appState.navController

    // Every view model here is scoped to the activity, not to a navigation entry. Any screen that
    // asks for the same type with the activity as owner gets the same instance, and state survives
    // moves between pages.
    val appVM: AppStateViewModel = viewModel(activity)
    val userDataVM: UserDataViewModel = viewModel(activity)
    val selectUserViewModel: SelectUserViewModel = viewModel(activity)
    val userConsentVM: UserConsentViewModel = viewModel(activity)
    val notificationsVM: NotificationsViewModel = viewModel(activity)
    val receptionRecordManagementViewModel: ReceptionRecordManagementViewModel = viewModel(activity)
    val profileNavigationModel: ProfileNavigationModel = viewModel(activity)
    val taxationRequestVM: TaxationRequestViewModel = viewModel(activity)
    val identityDocumentViewModel:IdentityDocumentViewModel = viewModel(activity)
    val workerSelectionVM: WorkerSelectionViewModel = viewModel(activity)
    val doctorSelectionVM: DoctorSelectionViewModel = viewModel(activity)
    val createReceptionVM: CreateReceptionRecordViewModel = viewModel(activity)
    val receptionRecordVM: ReceptionRecordViewModel = viewModel(activity)
    val recordsVM: ReceptionRecordsViewModel = viewModel(activity)

    // Only meaningful together with recordInProcess. Both must be true before drawer or
    // notification taps turn into a confirmation dialog.
    val isAtConfirmationPage by receptionRecordVM.isUserAtConfirmationPage.collectAsState()

    // Kept as a State rather than a delegate, so the callbacks below read userData.value when they
    // are invoked, not when they were composed.
    val userData  = userDataVM.mainUser.collectAsState()

    // A non-null pair of record and user barcode shows the review dialog below. Both of its
    // buttons reset the pair, so the dialog shows once per record.
    val recordForReview by appState.recordForReview.collectAsState()
    // Holds the text of the post-booking alert; null hides the dialog, and both its OK button and
    // its dismissal set it back to null.
    val alertOnCreate = remember { mutableStateOf<String?>(null) }
    // A destination the user tried to open while confirming a booking. It waits here until the
    // confirmation dialog accepts or dismisses it, and null means no dialog.
    val destinationToNavigate = remember { mutableStateOf<TopLevelDestination?>(null) }
    val navDrawerGesturesEnabled by appVM.navDrawerGesturesEnabled.collectAsState()
    val imeVisible : Boolean by keyboardVisibilityAsState()
    // Starts at the default notification drawable. The unread-count collector below hands this
    // state to updateNotificationsIcon, and the top bar image reads it.
    val notificationIconId = remember{ mutableIntStateOf(R.drawable.ic_notif) }
    // Set once any back stack entry belongs to the booking route hierarchy, and cleared only after
    // the booking view models have been reset.
    var recordInProcess by remember { mutableStateOf(false) }

    // The whole back stack, not just its top, so the booking flow counts as in progress even while
    // another page is pushed above it.
    val backStack by navController.currentBackStack.collectAsState()

    // Read once for the life of this composition; a later change to the setting is not seen until
    // the screen is recreated.
    val useMainScreen = remember { DataPathDefault.useMainScreen(activity) }

    val backStackEntry by appState.navController.currentBackStackEntryAsState()
    // True when the top entry is the main page, and also while there is no entry yet, because null
    // != false holds. This value shows the floating bar.
    val isMainPage = remember(backStackEntry) { backStackEntry?.destination?.hasRoute(MainPageRoute::class) != false}
    // These feature flags are also read once per composition and only filter drawer items and
    // choose the FAQ title.
    val useTaxationRequests = remember { SettingsManager.getBooleanOption(activity,SettingType.UseTaxationRequests)  }
    val useFeedBack = remember { SettingsManager.getBooleanOption(activity,SettingType.UseFeedBack)  }
    val useQuestionary = remember { SettingsManager.getBooleanOption(activity,SettingType.UseQuestionary)  }

    // Resets the booking view models once the booking flow has left the back stack
    LaunchedEffect(backStackEntry)
    {
        // The effect restarts whenever the top entry changes, which cancels a pending run.
        // Example: a booking page on the stack sets the flag; after the user leaves it, the next
        // change finds no booking entry and starts the reset.
        val recordInReview =
            backStack.any { br -> br.destination.isRouteInHierarchy(ReceptionRecordRoute::class) }
        // If the stack still holds a booking entry, the flag stays set and nothing is reset.
        if (recordInReview) {
            recordInProcess = true
        }else if (recordInProcess)
        {
            // Waits 250 ms first. If the top entry changes within that time, this run is cancelled
            // and a new run decides again, so the reset only happens once the stack has stayed the
            // same for that long.
            delay(250)
            // None of these calls suspend, so once the delay passes they all run. The flag is
            // cleared last, which keeps navigation gated until every booking view model has been
            // reinitialised.
            receptionRecordVM.init()
            createReceptionVM.reset()
            userConsentVM.reset()
            workerSelectionVM.reset()
            doctorSelectionVM.reset()
            recordInProcess = false
        }
    }

    // Loads notifications before collecting. collectLatest never returns while the screen is
    // composed, so any code placed after it would never run.
    LaunchedEffect(Unit) {
        notificationsVM.loadAllNotifications()

        // Each new unread count replaces the work for the previous one, and the icon state is
        // updated from the latest count.
        notificationsVM.unreadCount.collectLatest { updateNotificationsIcon(it, notificationIconId) }
    }

    LaunchedEffect(Unit) {
        // Passes every active-user emission, together with the reception management view model, to
        // applyCurrentUser for as long as the screen is composed.
        userDataVM.activeUser.collectLatest { user -> applyCurrentUser(user, receptionRecordManagementViewModel); }
    }

    // Receivers are registered once when the screen enters composition and unregistered when it
    // leaves, which keeps each register call paired with its unregister call.
    DisposableEffect(Unit) {
        userConsentVM.registerReceivers()
        userDataVM.registerReceivers()

        taxationRequestVM.registerReceivers()

        onDispose {
            userConsentVM.unregisterReceivers()
            userDataVM.unregisterReceivers()
            taxationRequestVM.unregisterReceivers()
        }//onDispose
    }

    LaunchedEffect (Unit){

        // Handles intents delivered to the already running activity by passing their extras to the
        // app state, the same path the launch intent takes below.
        val consumer = Consumer<Intent> { intent ->
            appState.showTargetView(activity, intent.extras)
        }

        // The listener is added only once, because this effect is keyed on Unit.
        activity.addOnNewIntentListener(consumer)


        // The intent that started the activity is handled once on first composition; later intents
        // arrive through the listener above.
        appState.showTargetView(activity, activity.intent.extras)
    }

    // These dialogs sit at the top level so they can appear above whichever page the NavHost is
    // showing.
    UserSelectDialogs(navController = navController)
    SetIdentityDocumentDialogs(navController)

    // Destructures the pending review into the record and the barcode of its user. Accept clears
    // the pair before navigating, so the dialog does not reopen on the next recomposition.
    recordForReview?.let{  (record,userBarcode) ->
        ConfirmationDialog(
            title = "Ваше мнение важно!",
            message = "Пожалуйста, оцените посещение ${record.doctorName} ${record.workerName} и оставьте отзыв о приеме",
            onAccept = {
                appState.resetRecordForReview()
                activity.runOnUiThread {
                    // Opens the receptions view for this record's organisation and entry GUID with
                    // the user's barcode; the final argument is true here, while the notification
                    // route below passes false.
                    appState.navigateToReceptions(record.medorgId, record.internetEntryGUID, userBarcode, true)
                }
            },
            onDismiss = {
                appState.resetRecordForReview()
            }
        )
    }

    // Shown after a booking completes. The record's text is placed into the title, and the body
    // comes from warningTextContent.
    alertOnCreate.value?.let {  msg ->
        AlertDialog(
            onDismissRequest = {
                alertOnCreate.value = null
            },
            confirmButton = {
                TextButton(
                    onClick = { alertOnCreate.value = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))
                ) { Text("OK") }
            },
            modifier = Modifier.pagePadding(),
            title = {
                Text(
                    text = "Вы записаны на $msg\nНе опаздывайте, хорошего дня!"
                    , modifier = Modifier.fillMaxWidth()
                    , fontWeight = FontWeight.Bold
                    , fontSize = 16.sp
                    , textAlign = TextAlign.Center
                )
            },
            text = warningTextContent,
            containerColor = colorResource(R.color.colorWhite)
        )
    }

    // Accept performs the delayed navigation and then clears the pending destination; dismiss only
    // clears it, so the user stays on the booking confirmation.
    destinationToNavigate.value?.let {
        ConfirmationDialog(
            title = "Запись на прием",
            message = "Запись на прием еще не оформлена. Хотите отменить оформление?",
            onAccept = {
                appState.navigateToTopLevelDestination(it)
                destinationToNavigate.value = null
            },
            onDismiss = {
                destinationToNavigate.value = null
            }
        )
    }

    // An open drawer can always be swiped shut. A closed drawer opens by gesture only off the
    // branch map hierarchy and when the app view model allows it; with no back stack entry the
    // comparison is false, so gestures stay off.
    val drawerGesturesEnabled = ((drawerState.isOpen)
            || (backStackEntry?.destination?.isRouteInHierarchy(BranchMapRoute::class) == false && navDrawerGesturesEnabled)
            )

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(drawerShape = RectangleShape, modifier = Modifier
                .widthIn(0.dp, 275.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()), drawerContainerColor = Color.White) {
                // Caller-supplied content goes above the standard destination list.
                drawerContent()

                // Hides MAIN when the main screen is disabled, TAXATION when tax requests are off
                // and QUESTIONNAIRES when questionnaires are off; all other destinations always
                // show.
                appState.topLevelDestinations
                    .filter { !((it == TopLevelDestination.MAIN && !useMainScreen)
                            || (it == TopLevelDestination.TAXATION && !useTaxationRequests)
                            || (it == TopLevelDestination.QUESTIONNAIRES && !useQuestionary))
                    }
                    .forEach { destination ->
                        val titleId =
                            if (destination == TopLevelDestination.FAQ && !useFeedBack) R.string.header_faq else destination.titleId
                        // When feedback is off, the FAQ row uses R.string.header_faq in place of
                        // its own title. A row is marked selected when the current destination
                        // lies in that destination's route hierarchy.
                        NavigationMenuItem(
                            titleId,
                            destination.iconId,
                            appState.currentDestination.isRouteInHierarchy(destination.route)
                        ) {
                            // While a booking is being confirmed, ask before leaving it
                            if (recordInProcess && isAtConfirmationPage) destinationToNavigate.value = destination
                            else appState.navigateToTopLevelDestination(
                                destination
                            )
                            // The drawer closes in both branches, including when the tap only
                            // opened the confirmation dialog.
                            scope.launch {
                                drawerState.close()
                            }
                        }
                    }
            }

        }
        , drawerState = drawerState
        , gesturesEnabled = drawerGesturesEnabled
    ) {
        // The scaffold supplies the top bar and the centred floating navigation bar, and its
        // padding is applied to the content column.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = appBarTitleContent,
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (appVM.navMenuEnabled.value) {
                                    // The drawer opens only while navMenuEnabled is true.
                                    // Otherwise the lock message is shown as a long toast, or
                                    // nothing happens when there is no message.
                                    scope.launch {
                                        drawerState.open()
                                    }
                                } else appVM.navLockMessage.value?.let { msg -> activity.runOnUiThread { Toast.makeText(activity,msg, Toast.LENGTH_LONG).show() }; }

                            },
                            modifier = Modifier.offset(y = 1.dp)
                        ) {
                            // A null content description leaves the icon without a spoken label
                            // for accessibility services.
                            Icon(Icons.Filled.Menu, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                if (recordInProcess && isAtConfirmationPage) {
                                    // Uses the same booking gate as the drawer, so leaving a
                                    // booking for notifications also asks first.
                                    destinationToNavigate.value = TopLevelDestination.NOTIFICATIONS
                                } else if (backStackEntry?.destination?.isRouteInHierarchy(NotificationsRoute::class) == false) {
                                    // Navigation is skipped when the notifications hierarchy is
                                    // already showing, which avoids stacking another copy; with no
                                    // entry yet, the comparison is false and the tap does nothing.
                                    navController.navigateToNotifications(false)
                                }
                            },
                            modifier = Modifier.offset(y = 1.dp)
                        ) {
                            // The painter reads the icon state, so each unread-count update
                            // recomposes this image.
                            Image(
                                painter = painterResource(id = notificationIconId.intValue),
                                contentDescription = null,
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = colorResource( R.color.colorBackgroundGray))
                )
            },
            floatingActionButton = {
                AnimatedVisibility(
                    visible = isMainPage && !imeVisible,
                    enter = slideInVertically(
                        initialOffsetY = { it + 50 }
                    ),
                    exit = slideOutVertically(
                        targetOffsetY = { it + 50 }
                    )
                ) {
                    // Shown only on the main page with the keyboard hidden; it slides in and out
                    // by its own height plus 50 pixels so it starts fully off screen.
                    FloatingNavigationBar(navigateTo = { appState.navigateToTopLevelDestination(it) })
                }
            },
            floatingActionButtonPosition = FabPosition.Center,
            containerColor = Color.White,
        ) { paddings ->

            ExitAppBackHandler(allowExitFromMain = true)

            // The scaffold paddings keep page content clear of the top bar.
            Column(
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.colorBackground))
                    .padding(paddings)
            ) {
                // The start route is fixed by the setting read once above.
                val startDestination = if(useMainScreen) MainPageRoute else  BranchesRoute

                // The builder lambda is not composable, so each call inside it registers
                // destinations in the graph rather than drawing UI.
                NavHost(navController = appState.navController,  startDestination = startDestination) {
                    // The main page slides out to the left both when a page is pushed over it and
                    // when it is popped.
                    composable<MainPageRoute>(
                        exitTransition = { slideOutHorizontally(targetOffsetX = {  -it }) },
                        popExitTransition = { slideOutHorizontally(targetOffsetX = {  -it }) }
                    ) {
                        // The DMS and identity-document callbacks record a destination in the
                        // profile navigation model before opening PROFILE, so the profile can
                        // continue to that subpage.
                        MainPage(
                            navigateTo = { appState.navigateToTopLevelDestination(it) },

                            navigateToRecord = { appState.navigateToReceptionRecord() },
                            navigateToMap = { medOrgId -> navController.navigateToMap(medOrgId) },
                            navigateToDoctorServices = { worker -> navController.navigateToDoctor(worker.id) },
                            navigateToService = { doctorId, service -> navController.navigateToService(service, doctorId) },
                            navigateToWorker = { workerId, branchId -> navController.navigateToWorker(branchId = branchId, workerId = workerId) },
                            navigateToEditDMS = {
                                profileNavigationModel.rememberDestination("dms_view")
                                appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
                            },
                            navigateToEditIdentityDoc = {
                                userData.value?.let {
                                    // Runs only once the main user is loaded: it selects that
                                    // patient's document and then records the subpage before
                                    // navigating, otherwise the tap does nothing.
                                    identityDocumentViewModel.setCurrentUser(it.PatientId)
                                    profileNavigationModel.rememberDestination("identity_document")
                                    appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
                                }
                            },
                            showPromotions = isMainPageEnabled,
                            onShowPromotion = {  navController.navigateToPromotionView() },
                            initialPage = clinicId
                        )
                    }

                    // Branch promotions show only in single-clinic mode, and the branch list shows
                    // main-page promotions only when there is no main screen; isMainPageEnabled
                    // false hides both.
                    BranchesScreen(
                        navController = navController,
                        navigateToRecord = { medOrgId -> appState.navigateToReceptionRecord(medOrgId) },
                        navigateToEditDMS = {
                            profileNavigationModel.rememberDestination("dms_view")
                            appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
                        },
                        singleBranch = clinicId,
                        branchAdditionalInfo = branchesContent,
                        branchBottomInfo = profileContent,
                        showPromotionsOnBranchPage = clinicId != null && isMainPageEnabled,
                        showPromotionsOnMainPage = !useMainScreen && isMainPageEnabled)

                    // Going to the main page pops back to MainPageRoute and keeps it. If that
                    // route is not on the stack, popBackStack leaves the stack unchanged.
                    WorkersScreen(
                        navigateToMainPage = {
                            navController.popBackStack(
                                route = MainPageRoute,
                                inclusive = false
                            )
                        },

                        navigateToRecord = { medOrgId, branchId ->
                            navController.navigateToReceptionRecord(
                                clinicId = medOrgId,
                                branchId = branchId,
                                navOptions = navOptions {
                                    // Popping to the main page keeps it under the booking page,
                                    // and launchSingleTop stops a second booking page being pushed
                                    // when it is already on top.
                                    popUpTo(MainPageRoute)
                                    // Avoid multiple copies of the same destination when
                                    // reselecting the same item
                                    launchSingleTop = true
                                }
                            )
                        },
                        navigateToWorker = { _, branchId, doctorId, workerId ->
                            navController.navigateToWorker(branchId, doctorId, workerId)
                        }
                    )

                    // The first argument is the booking callback, built with the same pop and
                    // single-top options as the workers screen.
                    ServicesScreen( { medOrgID, branchId ->
                        navController.navigateToReceptionRecord(
                            clinicId = medOrgID,
                            branchId = branchId,
                            navOptions = navOptions {
                                popUpTo(MainPageRoute)
                                // Avoid multiple copies of the same destination when
                                // reselecting the same item
                                launchSingleTop = true
                            }
                        )
                    }
                    ,navigateToDoctor = { _, branchId, doctorId -> navController.navigateToDoctor(doctorId, branchId) }
                    ,navigateToWorkers = { _, branchId, doctorId -> navController.navigateToWorkers(branchId, doctorId) }
                    ,navigateToService = { _, branchId, doctorId, service -> navController.navigateToService(service, doctorId, branchId) }
                    ,navigateToMainPage = {navController.popBackStack(MainPageRoute,false)}
                    ,navigateBack = {navController.popBackStack()})

                    // The client card page draws the caller-supplied content for a user.
                    ClientCardScreen(clientCardContent)
                    // Registers the medical documents page.
                    EMRScreen()
                    // Its callback opens the reception booking flow.
                    ReceptionRecordsScreen () {appState.navigateToReceptionRecord()}
                    // Logout order: stop the authorization checker service, remove stored
                    // application data, clear the user view model, cancel all notifications, then
                    // open the login activity and finish this one.
                    ProfileScreen(
                        onLogout = {
                            ServiceHelper.StopService(
                                activity,
                                AuthorizationCheckerService::class.java
                            )
                            ApplicationDataManager.getInstance(activity).remove(activity)
                            userDataVM.clear()
                            try {
                                // An exception while cancelling notifications is caught and
                                // ignored, so the login screen still opens.
                                val notificationManager =
                                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                notificationManager.cancelAll()
                            } catch (ex: Exception) {

                            }
                            startNewActivity(activity, PhoneLoginActivity::class.java)},
                        navigateToAddProfile = {navController.navigateToAddProfile()}
                    )

                    // Registers the questionnaires page; the drawer hides its entry when the
                    // setting is off.
                    QuestionnairesScreen()
                    // Registered directly in the graph; the back stack entry is handed to the page
                    // content.
                    composable<RegulatoryDocsRoute> { RegulatoryDocsPageContent(it) }
                    // Registers the tax certificate page; the drawer hides its entry when tax
                    // requests are off.
                    TaxCertsScreen()

                    // Callbacks are positional and, in order, open booking, receptions, medical
                    // records, profile, notification messages, a reception found by the
                    // notification's document id and barcode, and taxation.
                    NotificationsScreen(
                        {
                            appState.navigateToReceptionRecord()
                        },
                        {
                            appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)},
                        {
                            appState.navigateToTopLevelDestination(TopLevelDestination.EMR)},
                        {
                            appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)},
                        { navController.navigateToNotificationMessages() },
                        { notify -> appState.navigateToReceptionByDocumentId(
                            activity,
                            notify.clinicId,
                            notify.objectId.toInt(),
                            notify.userBarcode!!,
                            false)
                        },
                        { appState.navigateToTopLevelDestination(TopLevelDestination.TAXATION) }
                    )

                    // Opens the messages for the chosen problem id, with restoreState set so a
                    // saved state for that destination is restored.
                    FAQScreen{
                        navController.navigateToProblemMessages(
                            problemId = it,
                            navOptions { restoreState = true },
                        )
                    }

                    // On completion, a non-blank message shows the booking alert; a blank one
                    // shows nothing. Either way the records page starts on the Waiting tab and
                    // RECEPTIONS opens. Leaving the booking route then triggers the reset effect
                    // above.
                    ReceptionRecordScreen( {
                        if (!it.isBlank()) scope.launch { alertOnCreate.value = it }
                        recordsVM.setInitialTab(ReceptionRecordType.Waiting)
                        appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
                    },{
                        // The second callback just goes back one step.
                        navController.popBackStack()
                    })

                    // The promotion page can go back or start a booking.
                    PromotionScreen(navigateBack = { navController.popBackStack() } ,navigateToRecordPage = { appState.navigateToReceptionRecord() })

                    // The new family member's result is handed to the user auth dialog before the
                    // add-profile page is popped.
                    AddFamilyProfile(onSubmit = {
                        val currentUser = userDataVM.addFamilyMember(it)
                        selectUserViewModel.showUserAuthDialog(currentUser)
                        navController.popBackStack()
                    })

                    // Registers the identity document page that the main page's edit callback
                    // reaches through the profile.
                    IdentityDocumentScreen()

                }
            }

        }
    }
}

/**
 * Compares the root view's height with the bottom of the visible window frame. A gap over 15%
 * counts as a keyboard: a 2000 px root with the frame ending at 1200 gives 800 > 300, visible; a
 * 100 px system bar gap stays hidden.
 */
@Composable
private fun keyboardVisibilityAsState(): State<Boolean> {
    val isImeKeyboardVisible = remember { mutableStateOf(false) }

    val view = LocalView.current
    // Keyed on the view, so a new view gets a new listener and the old one is removed on dispose.
    DisposableEffect(view) {
        val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            val keyboardHeight = screenHeight - rect.bottom
            isImeKeyboardVisible.value = keyboardHeight > screenHeight * 0.15
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }
    // Returned as read-only State; only the layout listener writes it.
    return isImeKeyboardVisible
}

/**
 * A drawer row with a string-resource title and a drawable icon; the selected row gets a light
 * grey background and every other row stays white.
 */
@Composable
fun NavigationMenuItem(titleId: Int,iconId:Int, selected: Boolean, onClick: (() -> Unit)) {
    NavigationDrawerItem(
        label = { Text(  text = stringResource(titleId), modifier = Modifier.padding(start = 10.dp), color = colorResource(R.color.colorBlackText),fontWeight = FontWeight.SemiBold) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(
            painterResource(id =  iconId), null, Modifier.size(32.dp)
            , tint = colorResource(R.color.colorPrimary)) },
        shape = RectangleShape,

        colors = NavigationDrawerItemDefaults.colors(selectedContainerColor = Color.LightGray,unselectedContainerColor = Color.White)
    )
}
