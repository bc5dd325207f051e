/*
 * Shows a doctor's services as a searchable list built with Jetpack Compose. DoctorServicesPage
 * reads the selected doctor, filter text, filtered services, error and loading flags from an
 * activity-scoped DoctorServicesViewModel, and redraws whenever any of them changes. Each edit in
 * the search field goes to setFilter, and the page draws whatever filteredServices the model then
 * publishes. Each row is a ServiceItem that hands its ServiceModel to onShowService. The list
 * always ends with a GoBackButton wired to onNavigateBack.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * Fills its list slot with the gray page background, so the area around the button matches the
 * list below the last service.
 */
@Composable
fun GoBackButton(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.colorBackgroundGray))
            .padding(horizontal = dimensionResource(id = R.dimen.page_horizontal_padding), vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // isEnabled is fixed to true, so this button can always be pressed, and it borrows the
        // main destination's icon.
        SecondaryButton(
            text = "На главную",
            modifier = Modifier.fillMaxWidth(),
            isEnabled = true,
            iconRes = TopLevelDestination.MAIN.iconId,
            onClick = onClick
        )
    }
}

/**
 * The whole row is clickable and passes this row's own service back, so a caller can use one
 * handler for every row.
 */
@Composable
fun ServiceItem(
    service: ServiceModel,
    onClick: (ServiceModel) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White)
            .clickable { onClick(service) }
            .padding(
                start = dimensionResource(id = R.dimen.page_horizontal_padding),
                end = dimensionResource(id = R.dimen.list_item_end_padding),
                top = 10.dp,
                bottom = 10.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // This is the row's only weighted child, so it takes all the width the arrow icon leaves.
        // A weight of 0.9 on its own does not shrink it.
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(top = 1.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            PrimaryText(service.name)
            // A null or empty code skips this line entirely, so the row gets shorter instead of
            // showing a blank gap.
            if (!service.code.isNullOrEmpty())
                Text(service.code, color = colorResource(R.color.colorTextSecondary), fontSize = 12.sp)
            // The price line appears only for a positive price, so a zero price shows nothing.
            // Locale.US forces a dot with two decimals; for example, 1500 becomes "Стоимость
            // 1500.00 ₽" whatever the device locale is.
            if (service.price > 0)
                PrimaryBoldText(String.format(Locale.US, "Стоимость %.2f ₽", service.price))
        }

        // The arrow is decorative. A null description keeps it out of accessibility announcements.
        Icon(imageVector = Icons.Default.KeyboardArrowRight, contentDescription = null)
    }
}

@Composable
fun DoctorServicesPage(
    onShowWorkers: (specialityId: Int) -> Unit,
    onShowService: (ServiceModel) -> Unit,
    onNavigateBack: () -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    // The view model is scoped to the activity, so any composable that asks with the same activity
    // gets this same instance, and its state outlives this page.
    val model = viewModel<DoctorServicesViewModel>(activity)

    val selectedDoctor by model.selectedDoctor.collectAsState()

    val filteredServices by model.filteredServices.collectAsState()

    val filter by model.filter.collectAsState()

    val error by model.error.collectAsState()

    val isLoading by model.isLoading.collectAsState()

    // Runs again each time error changes. A non-null error is first cleared in the model and then
    // reported as a long toast posted to the UI thread.
    LaunchedEffect(error) {
        if (error != null) {
            model.resetError()
            activity.runOnUiThread {
                Toast.makeText(activity, "Не удалось обновить список услуг", Toast.LENGTH_LONG).show()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader("Категории услуг")
        Column(
            modifier = Modifier.padding(horizontal = dimensionResource(id = R.dimen.page_horizontal_padding), vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The doctor's name appears only when a doctor is selected. Otherwise the block adds
            // nothing.
            selectedDoctor?.let {
                PrimaryBoldText(it.name)
            }
            // The field shows the model's filter, and each keystroke goes straight to setFilter.
            // The placeholder shows only while the filter is empty.
            TextEdit(
                filter,
                { model.setFilter(it) },
                placeholder = { Text("Все услуги") },
                trailingIcon = { Icon(imageVector = Icons.Default.Search, tint = colorResource(R.color.colorPrimary), contentDescription = null)},
                contentPadding = PaddingValues(10.dp)
            )
            // With no selected doctor, the handler receives 0 instead of an id.
            PrimaryButton(
                text = "Врачи по специальности",
                modifier = Modifier.fillMaxWidth(),
                onClick = { onShowWorkers(selectedDoctor?.id?:0) }
            )
        }
        ListBorder()
        // While loading, the indicator replaces the whole list, including the back button.
        if (isLoading){
            FullScreenLoadingIndicator()
        }
        else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.colorBackgroundGray)),
                verticalArrangement = remember { StickLastToBottomArrangement() }
            ) {
                // Each service gets a row followed by a 1 dp divider. The back button is added
                // after all of them, so it appears even when the filter matches nothing.
                items(filteredServices) {
                    ServiceItem(it, onShowService)
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = colorResource(id = R.color.colorDisabled)
                    )
                }
                item {
                    GoBackButton(onNavigateBack)
                }
            }
        }
    }
}
