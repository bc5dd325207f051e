/*
 * Renders a search field above a lazy list of the branch's specialities. It reads filteredDoctors
 * and filter from a DoctorsViewModel scoped to the activity. Typing goes back through setFilter,
 * and the combined flow emits the narrowed list, which recomposes the rows. A tap passes the
 * speciality to onDoctorClick and does nothing else here.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * The specialities of the branch with a search field; a tap opens the speciality's services.
 */
@Composable
fun ClinicDoctorsPage(medorgId: Int, branchId: Int, onDoctorClick: (DoctorModel) -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    // The view model is scoped to the activity, so the loaded list and filter survive leaving this
    // page and coming back.
    val model = viewModel<DoctorsViewModel>(activity)
    val doctors by model.filteredDoctors.collectAsState()
    val filter by model.filter.collectAsState()

    // This reruns when medorgId or branchId changes, but it reads the database only while the list
    // is empty. A list already loaded for another branch stays until reset empties it. medorgId is
    // not passed to update.
    LaunchedEffect(medorgId, branchId) {
        if (model.doctors.value.isEmpty()) model.update(branchId)
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // The field shows the stored filter and writes every edit back to the view model. The text
        // is kept untrimmed here, and the filtering trims it.
        TextEdit(
            filter,
            { model.setFilter(it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimensionResource(R.dimen.page_horizontal_padding), vertical = 10.dp),
            placeholder = ComposableSingletonsClinicDoctorsPageKt.searchPlaceholder,
            trailingIcon = ComposableSingletonsClinicDoctorsPageKt.searchIcon,
        )
        ListBorder()
        // The gray background fills the space under the last row when the list is shorter than the
        // screen.
        LazyColumn(modifier = Modifier.fillMaxSize().background(colorResource(R.color.colorBackgroundGray))) {
            // Rows are keyed by speciality id, so the ids must be unique within the filtered list.
            items(doctors, key = { it.id }) { doctor ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .clickable { onDoctorClick(doctor) }
                        .padding(
                            start = dimensionResource(R.dimen.page_horizontal_padding),
                            end = dimensionResource(R.dimen.list_item_end_padding),
                            top = 15.dp, bottom = 15.dp
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight gives the name the width left after the fixed-size arrow icon.
                    PrimaryText(doctor.name, modifier = Modifier.weight(0.9f))
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
                }
                // Each row is followed by its own divider, including the last one.
                HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorDisabled))
            }
        }
    }
}
