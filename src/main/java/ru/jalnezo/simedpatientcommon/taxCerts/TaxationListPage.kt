/*
 * Renders a screen that lists tax certificates for one selected year and lets the user switch the
 * year, open a certificate's file or start a new request. Its state comes from four view models
 * scoped to the hosting activity, so the same instances are shared with the request and document
 * viewer screens that the two navigation callbacks lead to. A broadcast receiver is registered on
 * resume and unregistered on pause. While registered, it reloads the list when a taxation result
 * arrives and updates one document's status when a file finishes loading.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextFieldNoPadding
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun TaxationListPage(
    navigateToTaxationRequest: () -> Unit,
    navigateToDocViewer: () -> Unit
) {
    // The cast requires the page to be hosted in a ComponentActivity. Using the activity as the
    // view model owner keeps these models alive beyond this screen and shares them with other
    // screens of the same activity.
    val activity = LocalActivity.current as ComponentActivity
    val model = viewModel<TaxationListViewModel>(activity)
    val requestModel = viewModel<TaxationRequestViewModel>(activity)
    val userModel = viewModel<UserDataViewModel>(activity)
    val documentModel = viewModel<DocumentViewModel>(activity)

    val activeUser by userModel.activeUser.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val taxation by model.taxation.collectAsState()
    val year by model.year.collectAsState()
    val years by model.availableYears.collectAsState()

    // Open state of the year dropdown. It is kept across recompositions but is not saved across
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }

    // The receiver is remembered so the exact object registered on resume is the one unregistered
    // on pause. A fresh instance would not match, and unregisterReceiver throws for a receiver
    // that was never registered.
    val receiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT") {
                    // Reloads the list for the user currently held in the model. If no user is
                    // set, the broadcast is ignored.
                    userModel.activeUser.value?.let {
                        model.setUser(it)
                    }

                } else if (intent?.action == "ru.jalnezo.simedpatientcommon.FILE_LOADED") {
                    // Only broadcasts carrying a string "id" extra update a document's status. Any
                    // other FILE_LOADED intent does nothing.
                    intent.extras?.getString("id")?.let {
                        model.updateDocStatus(it)
                    }
                }
            }
        }
    }

    // Keyed on the active user, so the list is loaded again whenever the user changes. A null user
    // skips loading.
    LaunchedEffect(activeUser) {
        activeUser?.let {
            model.setUser(it)
        }
    }

    // Pairs with the ON_RESUME registration below, so the receiver only listens while the screen
    // is in the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        activity.unregisterReceiver(receiver)
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val filter = IntentFilter()
        filter.addAction("ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT")
        filter.addAction("ru.jalnezo.simedpatientcommon.FILE_LOADED")
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    // Certificates without a file do nothing when tapped. Without an active user, the document is
    // opened with patient id 0.
    val openOrder: (TaxCertificate) -> Unit = { certificate ->
        certificate.file?.let{
            documentModel.openDocument(it, activeUser?.PatientId ?: 0)
            navigateToDocViewer()
        }
     }

    Column (modifier = Modifier.padding(bottom = 10.dp)) {
        PageHeader(
            "Cправки для налоговой",
        )

        // The expanded change handler toggles the flag instead of using the value it is given, so
        // each anchor tap flips the menu between open and closed.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
            modifier = Modifier.pagePadding(10.dp)
        ) {
            TextFieldNoPadding(
                year.toString(),
                {},
                Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                    .widthIn(max = 120.dp),
                readOnly = false,
                singleLine = true,
                focused = expanded,
                trailingIcon = {
                    Box(Modifier.padding(top = 15.dp)) {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded)
                    }
                },
                textStyle = TextStyle(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            // dropdown menu
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = {
                    expanded = false
                },
                modifier = cropDropdown(Modifier, years)
            ) {
                // Picking a year closes the menu first and then hands the new year to the list
                // model.
                years.forEach { el ->
                    DropdownMenuItem(
                        text = { Text(el.toString(), fontWeight = FontWeight.Normal) },
                        onClick = {
                            expanded = false
                            model.setYear(el)
                        },
                        modifier = Modifier.background(Color.White)
                    )
                }
            }
        }

        ListBorder()

        Box {
            if (taxation.isNotEmpty()) {
                // The layout is chosen from the first certificate's order type only. If the first
                // item is Order824, the whole list goes to TaxationItemOrder824 at once inside a
                // plain Column. Otherwise each item is passed separately as a one-element list
                // inside a LazyColumn.
                val orderType = taxation.first().orderType
                when (orderType) {
                    TaxationOrderType.Order824 -> Column() {
                        TaxationItemOrder824(taxation, openOrder)
                        HorizontalDivider(
                            color = colorResource(R.color.colorLine)
                        )
                    }

                    else -> LazyColumn {
                        // Items are keyed by guid. LazyColumn throws when two items share a key,
                        // so guids must be unique within the list.
                        items(
                            taxation,
                            key = { it.guid }
                        ) { item ->
                            TaxationItemOrder824(listOf(item), openOrder)
                        }
                    }
                }
            } else {
                // The empty-list message is hidden while loading, so it does not appear before the
                // data arrives.
                if (!isLoading) SecondaryText(
                    "Нет справок за выбранный период",
                    Modifier
                        .fillMaxHeight(0.9f)
                        .fillMaxWidth()
                        .wrapContentSize()
                )
            }
            // Drawn last in the Box, so the indicator sits on top of the list or the empty
            // message.
            if (isLoading) FullScreenLoadingIndicator(true)
        }

        // The weighted spacer takes up the remaining height and pushes the request button to the
        // bottom of the column.
        Spacer(Modifier.weight(1f))

        PrimaryButton(
            "Оформить справку",
            Modifier.fillMaxWidth().pagePadding()
        ) {
            // The request model is reset to the year currently selected here before navigating, so
            // the request form starts from that year.
            requestModel.reset(year)
            navigateToTaxationRequest()
        }
    }
}
