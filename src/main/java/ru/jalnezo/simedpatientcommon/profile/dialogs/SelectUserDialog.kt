/*
 * Shows a modal bottom sheet that lists the users held by the activity-scoped UserDataViewModel
 * and lets one be picked as either the main or the active user. Tapping a row records the choice
 * and sets a result flag. A LaunchedEffect keyed on that flag waits briefly, hides the sheet,
 * applies the selection to the view model, starts the optional next fragment and then calls
 * onDismiss. A row whose user has no barcode instead triggers the clinic confirmation callback and
 * closes the sheet without applying anything. When a setting blocks additional clients, no sheet
 * is shown and the next fragment starts with the main user's id.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun SelectUserDialog(
    mainUserMode: Boolean = false,
    preselect: Boolean = false,
    navigateToAddProfile: () -> Unit,
    onDismiss: () -> Unit,
    onShowClinicConfirmationDialog: (Int) -> Unit,
    nextFragment: NextFragment? = null
) {
    val activity = LocalActivity.current as ComponentActivity
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val coroutineScope = rememberCoroutineScope()
    // Passing the activity scopes the view model to it, so these flows are the ones other screens
    // of the same activity observe.
    val userDataViewModel: UserDataViewModel = viewModel(activity)
    val usersList by userDataViewModel.users.collectAsState()
    val mainUser by userDataViewModel.mainUser.collectAsState()
    val activeUser by userDataViewModel.activeUser.collectAsState()
    // Three states: null means nothing chosen yet, true means apply the selection, and false means
    // close without applying it. Only non-null values drive the effect below.
    var result: Boolean? by remember { mutableStateOf(null) }
    // Read once and remembered. The sheet is allowed unless the stored option equals the Blocked
    // mode's type.
    val allowed = remember {
        SettingsManager.getIntOption(
            activity,
            SettingType.RegisteringAdditionClients
        ) != AddUserMode.Blocked.type
    }
    // The initial selection is computed only on first composition. With preselect it is the listed
    // user whose PatientId matches the main or active user, so preselect needs that user to be
    // non-null. If no listed user matches, the selection stays null.
    var selectedUserId: Int? by remember {
        mutableStateOf(
            if (preselect)
                usersList.firstOrNull {
                    if (mainUserMode) it.PatientId == mainUser!!.PatientId else it.PatientId == activeUser!!.PatientId
                }?.PatientId
            else null
        )
    }

    // In blocked mode this starts the next fragment and dismisses during composition, then returns
    // before any sheet is built. With no main user the id passed is 0.
    if (!allowed) {
        nextFragment?.startNextFragment(mainUser?.PatientId ?: 0)
        onDismiss()
        return
    }

    // Keyed on result, so it reruns only when the value changes. A second tap that produces the
    // same result value does not restart it.
    LaunchedEffect(result) {
        if (result == null)
            return@LaunchedEffect
        // Waits 250 ms before hiding, which leaves time for the check mark's fade-in on the tapped
        // row to play.
        delay(250)
        sheetState.hide()
        if (result == true) {
            if (mainUserMode) {
                userDataViewModel.setMainUser(selectedUserId)
            } else {
                userDataViewModel.setActiveUser(selectedUserId)
            }
            // A null selection is passed on as id 0.
            nextFragment?.startNextFragment(selectedUserId ?: 0)
        }
        onDismiss()
    }

    // Swiping the sheet away or tapping outside it calls onDismiss directly and skips the result
    // path, so no user is set.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        Column(
            modifier = Modifier
                .pagePadding()
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
        ) {
            TextH3(if (mainUserMode) "Выберите основного пользователя" else "Выберите пациента")
            // The list stays between 250 and 300 dp tall, and longer lists scroll inside it.
            LazyColumn(
                modifier = Modifier.heightIn(min = 250.dp, max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
            ) {
                items(usersList) { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                selectedUserId = user.PatientId
                                selectedUserId?.also { u ->
                                    val barcode = userDataViewModel.getUserBarcode(u)
                                    // A null or empty barcode sends the tapped id to the clinic
                                    // confirmation callback and sets result to false, which only
                                    // closes the sheet. Otherwise result becomes true and the
                                    // selection is applied.
                                    if (barcode.isNullOrEmpty()) {
                                        onShowClinicConfirmationDialog(u)
                                        result = false
                                    } else result = true

                                }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        UserAvatar(user)
                        Spacer(Modifier.width(7.dp))
                        PrimaryText(text = user.FIO(), modifier = Modifier.weight(0.9f))
                        // Users whose IsAuthorized is false or null get the error icon.
                        if (user.IsAuthorized != true) {
                            Spacer(Modifier.width(7.dp))
                            Image(
                                painter = painterResource(R.drawable.ic_baseline_error_outline_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(top = 1.dp)
                                    .width(16.dp)
                            )
                        }
                        // The check appears only on the selected row and only if that user is
                        // authorized, so selecting an unauthorized user shows no check.
                        AnimatedVisibility(
                            selectedUserId != null && selectedUserId == user.PatientId && user.IsAuthorized == true,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_baseline_check_24),
                                contentDescription = null,
                                modifier = Modifier.width(16.dp)
                            )
                        }
                    }
                }
            }
            PrimaryButton(
                "Добавить пользователя",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    coroutineScope.launch {
                        // Hiding is awaited before navigation starts, and onDismiss then removes
                        // the dialog.
                        sheetState.hide()
                        navigateToAddProfile()
                        onDismiss()
                    }
                }
            )
            // Devices above API 29 get 15 dp of bottom space, and API 29 and older get 40 dp. The
            // navigation bar inset is added after it.
            val paddingBottom =
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) 15.dp
                else 40.dp
            Spacer(Modifier.height(paddingBottom))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
