/*
 * Adds a profile destination to an outer navigation graph and runs a nested NavHost for the
 * profile list, profile info, identity document, contract PDF and DMS edit screens. All view
 * models are taken from the hosting activity, so the nested screens share the same current user,
 * chosen document and chosen policy. Two broadcast receivers refresh data: user data when a
 * document file is reported missing, and DMS data when a send result arrives. An activity-scoped
 * navigation model can ask for a nested screen other than "profile", which is opened once and then
 * reset. Logout and family-member exclusion dialogs are drawn over the nested host.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.profile.dms.DMSEdit
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

/**
 * Opens the typed ProfileRoute on the outer controller with the options the caller gives.
 */
fun NavController.navigateToProfile(navOptions: NavOptions) {
    this.navigate(route = ProfileRoute, navOptions = navOptions)
}

/**
 * onLogout runs after the logout dialog is accepted and also when ProfilePage reports the profile
 * deleted; navigateToAddProfile is passed through to ProfilePage unchanged.
 */
fun NavGraphBuilder.ProfileScreen(
    onLogout: () -> Unit,
    navigateToAddProfile: () -> Unit,
) {
    composable<ProfileRoute> {
        val globalActivity = LocalActivity.current as ComponentActivity

        // Scoped to the activity, so another screen can set startDestination before this
        // destination composes.
        val profileStartDestViewModel: ProfileNavigationModel = viewModel(globalActivity)
        // This controller is separate from the outer one, so its pops and navigations only move
        // between the nested profile screens.
        val navController = rememberNavController()
        val startDest = profileStartDestViewModel.startDestination.collectAsState()
        val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = globalActivity)
        val documentViewModel = viewModel<DocumentViewModel>(viewModelStoreOwner = globalActivity)
        val identityDocumentViewModel = viewModel<IdentityDocumentViewModel>(viewModelStoreOwner = globalActivity)
        val dmsViewModel = viewModel<DMSViewModel>(viewModelStoreOwner = globalActivity)

		// Null until user data is loaded; while null, a loading indicator is shown in place of the
		// nested host.
		val currentUser = userDataViewModel.currentUser.collectAsState()
        // These flags outlive recomposition but are lost when this destination leaves composition.
        var showLogout = remember { mutableStateOf(false) }
        var showExclude = remember { mutableStateOf(false) }

		// Reloads user data when a document file is reported missing; it is remembered so that the
		// instance unregistered on dispose is the one registered.
		val contractReceiver = remember {
			object : BroadcastReceiver() {
				override fun onReceive(context: Context?, intent: Intent?) {
					userDataViewModel.update()
				}
			}
		}

        // Refreshes the DMS data of the current user when a send result is broadcast
        val dmsResultReceiver = remember {
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Uses PatientId 0 when no user is loaded yet.
                    dmsViewModel.update(currentUser.value?.PatientId ?: 0)
                }
            }
        }

		ExitAppBackHandler()

		// Runs again whenever the requested destination changes; for any value other than
		// "profile" it waits 50 ms, navigates the nested controller there and then calls
		// resetDestination on the model.
		LaunchedEffect(key1 = startDest.value) {
			if (startDest.value != "profile") {
				delay(50)
				navController.navigate(startDest.value)
				profileStartDestViewModel.resetDestination()
			}
		}

        // Fetches policies again each time the current user object changes and does nothing while
        // it is null.
        LaunchedEffect(currentUser.value) {
            currentUser.value?.let { user -> dmsViewModel.getUserDMSPolicies(user) }
        }

		// Keyed on Unit, so the receiver is registered once when this destination enters
		// composition and unregistered when it leaves; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out.
		DisposableEffect(Unit) {
			ContextCompat.registerReceiver(globalActivity, contractReceiver,
				IntentFilter("ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"),
                ContextCompat.RECEIVER_NOT_EXPORTED)

			onDispose {
				globalActivity.unregisterReceiver(contractReceiver)
			}
		}

        // DMS data is refreshed on every resume, and the result receiver is registered only
        // between resume and pause, so results are handled only while the screen is in the
        // foreground.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            dmsViewModel.update(currentUser.value?.PatientId ?: 0)
            ContextCompat.registerReceiver(globalActivity, dmsResultReceiver,
                IntentFilter("ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT"),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
            globalActivity.unregisterReceiver(dmsResultReceiver)
        }

		// Accepting hides the dialog before calling the outer onLogout.
		if (showLogout.value) {
			LogoutDialog(
				onAccept = {
					showLogout.value = false
					onLogout()
				},
                onDismiss = {
                    showLogout.value = false
                }
            )
		}

        if (showExclude.value) {
            // On accept the nested stack is popped back to "profile" (kept), then the current
            // family member is removed, then the dialog is hidden.
            ConfirmationDialog(title = "Исключение из профиля" ,message = "Вы действительно хотите исключить пациента из вашего профиля?",onAccept = {
                navController.popBackStack("profile", inclusive = false)
                userDataViewModel.removeCurrentFamilyMember()
                showExclude.value = false
            }, onDismiss = {
                showExclude.value = false
            })
        }

        // return@composable ends this destination's content here, so neither the nested host nor
        // anything after it is composed while loading.
        if (currentUser.value == null) {
            FullScreenLoadingIndicator()
            return@composable
        } else
            NavHost(
                navController = navController,
                startDestination = "profile",
                modifier = Modifier.background(Color.White)
            ) {
                // Start screen of the nested graph; the identity document editor opened from here
                // is always for the main user, not the selected member.
                composable("profile") {
                    ProfilePage(
                        navigateToProfileInfo = { user ->
                            userDataViewModel.setCurrentUser(user)
                            navController.navigate("profile_info")
                        },
                        navigateToAddProfile = navigateToAddProfile,
                        navigateToEditIdentityDoc = {
                            identityDocumentViewModel.setCurrentUser(userDataViewModel.mainUser.value!!.PatientId)
                            identityDocumentViewModel.setIdentityDocumentResultListener  {
                                // Only Success pops back to "profile"; any other status leaves the
                                // user on the identity document page.
                                when(it) {
                                    ActionStatus.Success -> {
                                        navController.popBackStack("profile", inclusive = false)
                                    }
                                    else -> {

                                    }
                                }
                            }
                            navController.navigate("identity_document")
                        },
                        onLogout = { showLogout.value = true },
                        onProfileDeleted = onLogout
                    )
                }

                // Shows the member picked on the profile page through setCurrentUser.
                composable("profile_info") {
                    ProfileInfoPage(
                        onShowDocument = { contract ->
                            documentViewModel.openDocument(contract, currentUser.value!!.PatientId)
                            navController.navigate("contract_view")
                        },
                        onShowDeleteProfileDialog = { showExclude.value = true },
                        navigateBack = { navController.popBackStack("profile_info", inclusive = false) },
                        navigateToEditIdentityDoc = {
                            identityDocumentViewModel.setCurrentUser(it)
                            navController.navigate("identity_document")
                        },
                        navigateToEditDMS = {
                            dmsViewModel.setCurrentPolicy(it)
                            navController.navigate("dms_view")
                        }
                    )
                }

				// The patient is set on identityDocumentViewModel before every navigation to this
				// route.
				composable("identity_document") {
					IdentityDocumentPage()
				}

				// documentViewModel.openDocument is called with the contract and patient id before
				// navigating here.
				composable("contract_view") {
					PdfViewer()
				}

                // The policy is set through dmsViewModel.setCurrentPolicy before navigating here;
                // onBack pops a single entry.
                composable("dms_view") {
                    DMSEdit(
                        onBack = { navController.popBackStack() }
                    )
                }
			}
    }
}
