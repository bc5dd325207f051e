/*
 * emrScreen builds the records flow: a nested NavHost with a list page, a record page per id, and
 * a document page that shows PdfViewer. All three view models are scoped to the activity, so every
 * route gets the same instances. Records reload when the active user changes, on each resume after
 * the first, and on a matching broadcast while resumed. The receiver is registered on resume and
 * unregistered on pause, so those two effects must stay paired. Opening a document hands it to
 * DocumentViewModel before navigating to "document". Saving one remembers its GUID for the record
 * page.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

internal object `ComposableSingletons$EMRNavigationKt` {
    internal val documentScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PdfViewer()
    }

    internal val emrScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val activity = LocalActivity.current as ComponentActivity
        val navController = rememberNavController()
        val userDataViewModel: UserDataViewModel = viewModel(activity)
        val emrViewModel: EMRViewModel = viewModel(activity)
        val documentViewModel: DocumentViewModel = viewModel(activity)
        val currentUser by userDataViewModel.activeUser.collectAsState()
        var savedDocumentGuid by remember { mutableStateOf<String?>(null) }
        var isFirstResume by remember { mutableStateOf(true) }

        // Reloads the records when a reception document update or a finished download is broadcast
        val receiver = remember {
            // The receiver is remembered so that the same instance is registered and unregistered.
            // A fresh object per recomposition would make unregisterReceiver throw
            // IllegalArgumentException.
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // currentUser is a delegated state read at broadcast time, so it sees the
                    // latest user. Nothing reloads while no user is active.
                    currentUser?.let { emrViewModel.loadEMRData(it) }
                }
            }
        }

        ExitAppBackHandler()

        LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
            // Unregistering on pause stops broadcasts from triggering reloads while the screen is
            // not visible.
            activity.unregisterReceiver(receiver)
        }

        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // The filter matches both actions. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
            // from this app.
            ContextCompat.registerReceiver(
                activity,
                receiver,
                IntentFilter("ru.jalnezo.reception_record_documents").apply { addAction("ru.jalnezo.simedpatientcommon.FILE_LOADED") },
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The first load is done by the LaunchedEffect below
            if (isFirstResume) {
                // Skipping the first resume avoids a double load, since
                // LaunchedEffect(currentUser) already loads on first composition.
                isFirstResume = false
            } else {
                // Later resumes, such as returning from another activity, refresh the records.
                currentUser?.let { emrViewModel.loadEMRData(it) }
            }
        }

        LaunchedEffect(currentUser) {
            // Reruns each time the active user changes and skips a null user.
            currentUser?.let { emrViewModel.loadEMRData(it) }
        }

        LaunchedEffect(Unit) {
            // Runs once while this screen stays in composition.
            emrViewModel.getEMRTypes()
        }

        NavHost(navController, "list", Modifier.background(Color.White)) {
            composable("list") {
                // The first callback opens record/<id>. The second loads the documents for a key
                // and does nothing without a user.
                EMRListPage(
                    { navController.navigate("record/$it") },
                    { key -> currentUser?.let { emrViewModel.loadEMRDocs(activity, it, key) } }
                )
            }
            // Push: on a 1080 px wide screen the record page starts 540 px to the right, while the
            // list slides out to the left by half its width. Pop reverses both moves.
            composable(
                "record/{id}",
                enterTransition = { slideInHorizontally { it / 2 } + fadeIn() },
                exitTransition = { slideOutHorizontally() + fadeOut() },
                popEnterTransition = { slideInHorizontally() + fadeIn() },
                popExitTransition = { slideOutHorizontally { it / 2 } + fadeOut() }
            ) { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id")!!
                EMRRecordPage(
                    id,
                    savedDocumentGuid,
                    { doc, patientId ->
                        documentViewModel.openDocument(doc, patientId)
                        // The document route takes no arguments, so the document must be handed to
                        // the view model before navigating.
                        navController.navigate("document")
                    },
                    { doc, patientId ->
                        documentViewModel.saveFile(doc, patientId, activity)
                        // The GUID is kept only while emrScreen stays composed, and it is passed
                        // back into EMRRecordPage on recomposition.
                        savedDocumentGuid = doc.documentGUID
                    }
                )
            }
            // Reuses the shared documentScreen lambda instead of building a new one per NavHost
            // build.
            composable("document", content = documentScreen)
        }
    }
}
