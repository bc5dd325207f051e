/*
 * Renders the insurance-policy section of a profile screen as a header row followed by the list of
 * policies, an empty-state message or an error message. All state comes from three flows on an
 * activity-scoped DMSViewModel (the policy list, a loading flag and an error value), so any
 * recomposition reads the latest values. The header's plus button calls navigateToEditDMS with
 * null, and tapping a policy row calls it with that policy. A failed refresh is reported as a
 * toast while a list is already on screen, or inline when there is nothing to show.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun DMSInfo(navigateToEditDMS: (InsurancePolicy?) -> Unit) {
    // The composable must be hosted in a ComponentActivity; the unchecked cast throws if
    // LocalActivity is null or of another type.
    val activity = (LocalActivity.current) as ComponentActivity
    // Passing the activity as the ViewModelStoreOwner scopes the view model to the activity, so
    // other composables using the same owner share this instance and its state.
    val dmsViewModel: DMSViewModel = viewModel(activity)
    val dmsPolicies by dmsViewModel.dmsPolicies.collectAsState()
    val isLoadingPolicies by dmsViewModel.isLoadingPolicies.collectAsState()
    val policiesError by dmsViewModel.dmsPoliciesError.collectAsState()

    // Keyed on the error value, so the effect reruns each time the error changes. The toast
    // appears only when a list is already shown; with an empty list the inline message below
    // reports the failure instead.
    LaunchedEffect(policiesError) {
        if (policiesError != null && dmsPolicies.isNotEmpty()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Не удалось обновить список полисов", Toast.LENGTH_LONG).show()
            }
        }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This is the only weighted child in the row, so the title takes all width left after the
        // trailing indicator or button.
        TextH3(
            stringResource(R.string.user_dms),
            Modifier.weight(0.9f)
        )
        // While loading, the spinner replaces the add button, so a new policy cannot be started
        // mid-load.
        if (isLoadingPolicies) {
            LoadingIndicator(Modifier.padding(12.dp).size(16.dp))
        } else {
            // Setting the minimum interactive size to Unspecified stops Material3 from padding the
            // button out to its minimum touch target, which would make the header row taller.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                IconButton(
                    onClick = { navigateToEditDMS(null) }
                ) {
                    // The plus icon has no contentDescription, so accessibility services skip it.
                    Icon(
                        painter = painterResource(
                            id = R.drawable.ic_plus
                        ), contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(
                            id = R.color.colorPrimary
                        )
                    )
                }
            }
        }
    }
    // An empty list with no error shows the no-policies text, including while a first load is
    // still running.
    if (dmsPolicies.isEmpty()) {
        if (policiesError != null) {
            PrimaryTextError("Не удалось загрузить список полисов")
        } else {
            Text(stringResource(R.string.user_no_dms))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            dmsPolicies.forEachIndexed { index, dms ->
                Row(
                    modifier = Modifier
                        .padding(vertical = 5.dp)
                        .clickable {
                            navigateToEditDMS(dms)
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier.weight(0.9f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A null or empty company name falls back to a fixed placeholder label.
                        PrimaryBoldText(dms.company.name.takeIf { !it.isNullOrEmpty() } ?: "Неизвестная компания")
                        dms.number?.let {
                            if (it.isNotEmpty()) {
                                Text(
                                    "Номер: $it"
                                )
                            }
                        }
                        // The expiry line appears only for a Success policy with a non-empty end
                        // date. isDateValid then chooses between the reformatted date and the
                        // expired message. A Sent policy with an end date shows no date line.
                        dms.dateEnd?.let {
                            if (it.isNotEmpty() && dms.status == ActionStatus.Success) {
                                if (dms.isDateValid()) {
                                    Text(
                                        "Срок действия: ${DateUtils.reformatDate(it)}",
                                        color = colorResource(id = R.color.colorTextSecondary)
                                    )
                                } else {
                                    PrimaryTextError(
                                        "Истёк срок действия"
                                    )
                                }
                            }
                        }
                        when (dms.status) {
                            ActionStatus.Sent -> Text(
                                "Ожидается ответ из клиники ...",
                                color = colorResource(id = R.color.colorTextSecondary)
                            )

                            // An empty error string is turned into null by ifEmpty, so both empty
                            // and missing messages show the generic fallback text.
                            ActionStatus.Error,
                            ActionStatus.InternalError -> PrimaryTextError(dms.error?.ifEmpty { null } ?: "Неизвестная ошибка")

                            else -> {}
                        }
                    }
                    // The trailing marker follows the status: a spinner for Sent, otherwise an
                    // error icon when hasError() is true, and nothing in other cases.
                    if (dms.status == ActionStatus.Sent) {
                        LoadingIndicator(Modifier.padding(end = 11.5.dp).size(16.dp))
                    } else if (dms.hasError()) {
                        Image(
                            painter = painterResource(R.drawable.ic_baseline_error_outline_24),
                            contentDescription = null,
                            modifier = Modifier.padding(end = 11.5.dp).size(16.dp)
                        )
                    }
                }
                // Dividers go only between rows. Three policies get dividers after indices 0 and
                // 1, so two in total and none after the last row.
                if (index < dmsPolicies.size - 1) {
                    HorizontalDivider()
                }

            }
        }
    }
}
