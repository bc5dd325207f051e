/*
 * Adds the reception-records destination to a Compose navigation graph and offers a way to
 * navigate there using the clinic id loaded by DataPathDefault. The destination decodes its route
 * arguments and keeps two pieces of remembered state: a single-record flag and an install-dialog
 * flag. The page's callbacks flip these flags or forward to navigateToRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Only the clinic id is passed when the route is built, so any other route values are left to
 * ReceptionRecordsRoute itself.
 */
fun NavController.navigateToReceptionRecords(
    navOptions: NavOptions
) = navigate(
    route = ReceptionRecordsRoute(DataPathDefault.clinicIdLoadFromXml(context)),
    navOptions
)

fun NavGraphBuilder.ReceptionRecordsScreen(navigateToRecord: () -> Unit){

    composable<ReceptionRecordsRoute> { backStackEntry ->

        val args = backStackEntry.toRoute<ReceptionRecordsRoute>()

        // This flag starts from the route argument just once. navigateToListFragment then sets it
        // to false, which switches the page from single-record info to the list.
        val singleMode = remember { mutableStateOf(args.singleRecordMode) }

        val showInstallDialog = remember { mutableStateOf(false) }

        ExitAppBackHandler()

        // The dialog stays shown while the flag is true, and its dismiss callback clears the flag.
        if(showInstallDialog.value){
            InstallAppForOnlineReceptionDialog {
                showInstallDialog.value = false
            }
        }

        // Because remember is keyed on navigateToRecord, recompositions reuse the same
        // NextFragment until that callback changes.
        ReceptionRecordsPage(
            clinicId = args.clinicId,
            branchId = args.branchId,
            openInfo = singleMode.value,
            startReceptionRecordFragment = remember(navigateToRecord) { NextFragment { navigateToRecord() } },
            onInstallAppForOnlineReception = { showInstallDialog.value = true },
            navigateToListFragment = { singleMode.value = false }
        )

    }

}
