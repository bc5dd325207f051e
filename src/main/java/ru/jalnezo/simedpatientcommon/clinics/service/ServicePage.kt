/*
 * Renders the detail screen for the service currently selected in DoctorServicesViewModel, beneath
 * a header naming the selected doctor. Both selections are read as Compose State from the view
 * model's selectedDoctor and selectedService flows, so the screen recomposes when either changes.
 * The list has two items: a white block with the service's name, optional code, a record button,
 * its price and optional description, then a back button. Navigation is left to the caller through
 * the onRecord and onNavigateBack callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun ServicePage(
    onNavigateBack: () -> Unit,
    onRecord: () -> Unit
) {
    // Passing the activity as the ViewModelStoreOwner scopes the view model to the activity, so
    // every composable in it that asks the same way gets one shared instance; the cast fails if
    // there is no current activity or it is not a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    val doctorServicesViewModel: DoctorServicesViewModel = viewModel(activity)

    // Only the State holders are kept here; their values are read inside the item bodies, so
    // changes reach the screen even though the content lambda is remembered.
    val selectedDoctorState = doctorServicesViewModel.selectedDoctor.collectAsState()
    val selectedServiceState = doctorServicesViewModel.selectedService.collectAsState()

    // The content lambda is remembered against the two State objects and both callbacks, so it is
    // rebuilt only when a callback instance changes.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.colorBackgroundGray)),
        verticalArrangement = remember { StickLastToBottomArrangement() },
        content = remember(
            selectedDoctorState, selectedServiceState, onRecord, onNavigateBack
        ) {
            {
                item {
                    Column(
                        modifier = Modifier.background(color = Color.White)
                    ) {
                        // With no doctor selected, the header gets an empty title.
                        PageHeader(selectedDoctorState.value?.name ?: "")

                        val selectedService = selectedServiceState.value
                        // With no service selected, the white block holds only the header, and the
                        // back button item still follows.
                        if (selectedService != null) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = dimensionResource(R.dimen.page_horizontal_padding),
                                        vertical = 20.dp
                                    )
                            ) {
                                PrimaryBoldText(selectedService.name)

                                // The code line and its spacer appear only for a non-null,
                                // non-empty code.
                                if (!selectedService.code.isNullOrEmpty()) {
                                    Spacer(modifier = Modifier.height(5.dp))
                                    Text(
                                        text = selectedService.code,
                                        fontSize = 12.sp,
                                        color = colorResource(R.color.colorTextSecondary)
                                    )
                                }

                                PrimaryButton(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 20.dp),
                                    text = "Записаться на приём",
                                    onClick = onRecord
                                )

                                // Locale.US fixes the decimal separator to a dot with two places,
                                // so a price of 1500.5 renders as "Стоимость: 1500.50 ₽".
                                PrimaryBoldText(
                                    text = String.format(
                                        Locale.US, "Стоимость: %.2f ₽", selectedService.price
                                    ),
                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                )

                                if (!selectedService.description.isNullOrEmpty()) {
                                    Spacer(modifier = Modifier.height(20.dp))
                                    // Each literal backslash-n pair in the description becomes a
                                    // real line break, so "a\nb" stored as text shows on two
                                    // lines.
                                    Text(
                                        "${selectedService.description.replace("\\n", "\n")}"
                                    )
                                }
                            }
                        }
                    }
                }
                // The back button is a separate, last item of the list, outside the white block.
                item {
                    GoBackButton(onNavigateBack)
                }
            }
        }
    )
}
