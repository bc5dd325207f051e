/*
 * Shows the user-selection dialog and the clinic waiting-authentication dialog, each driven by a
 * boolean flow in a SelectUserViewModel scoped to the hosting activity. Each collected flag
 * recomposes this function when it changes. Both dialogs can be on screen together if both flags
 * are true. The select dialog reaches the auth dialog only through the view model, by calling
 * showUserAuthDialog with an Int user. The view model also supplies the settings each dialog
 * reads.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationDialog
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile

@Composable
fun UserSelectDialogs(navController: NavController){
    // The cast throws if there is no current activity or it is not a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    // Passing the activity as the owner makes every composable in that activity get the same view
    // model instance, so flags set elsewhere reach these dialogs.
    val selectUserViewModel = viewModel<SelectUserViewModel>(activity)
    val showSelectUserDialog by selectUserViewModel.showSelectUserDialog.collectAsState()
    val showAuthDialog by selectUserViewModel.showAuthDialog.collectAsState()
    if(showAuthDialog){
        // Runs on every recomposition while the auth dialog is shown.
        val clinicId = DataPathDefault.clinicIdLoadFromXml(activity)
        val authUser = selectUserViewModel.authUser
        // Keyed remember keeps the same lambda instance across recompositions, so the dialog is
        // not handed a new callback each time.
        val onHideDialog = remember(selectUserViewModel){{selectUserViewModel.hideUserAuthDialog()}}
        val addProfile = remember(navController){{navController.navigateToAddProfile()}}
        ClinicWaitingAuthenticationDialog(clinicId,authUser,onHideDialog,addProfile)
    }
    if(showSelectUserDialog){
        val mainUserMode = selectUserViewModel.mainUserMode
        val showCheckMark = selectUserViewModel.showCheckMark
        val buttonNextFragment=selectUserViewModel.nextFragment
        val addProfile = remember(navController){{navController.navigateToAddProfile()}}
        val onHideDialog = remember(selectUserViewModel){{selectUserViewModel.hideSelectUserDialog()}}
        // Shadows the collected boolean inside this block and stands for a callback taking the
        // selected user's Int.
        val showAuthDialog = remember(selectUserViewModel){{user:Int -> selectUserViewModel.showUserAuthDialog(user)}}
        SelectUserDialog(mainUserMode, showCheckMark, addProfile, onHideDialog, showAuthDialog, buttonNextFragment)
    }
}
