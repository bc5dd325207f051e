/*
 * Renders one worker as a tappable card with photo, name, specialization, qualification, notes and
 * the nearest free appointment day, plus an optional booking button. A LaunchedEffect asks the API
 * for the first free day unless the WorkerDataModel already says it was checked. It writes the
 * formatted date and the checked flag back onto that model, so later compositions reuse them
 * without a request. Remembered local state drives the status text, its warning colour and the
 * button's enabled and loading states. The button stays disabled until a free day is found, then
 * runs onRecord in this composable's coroutine scope.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Builds one worker card. branchId, doctorId and services go straight into the free-day request. A
 * null onRecord hides the booking button, and content is placed to the right of the text column.
 */
@Composable
fun WorkerItem(
    worker: WorkerDataModel,
    branchId: Int,
    doctorId: Int,
    api: ApiService,
    services: List<Int> = listOf(),
    withBackground: Boolean = false,
    values: PaddingValues = PaddingValues(
        start = dimensionResource(id = R.dimen.page_horizontal_padding),
        top = 15.dp,
        end = dimensionResource(id = R.dimen.page_horizontal_padding),
        bottom = 15.dp
    ),
    onRecord: (suspend (WorkerDataModel) -> Unit)? = null,
    onClick: (WorkerDataModel) -> Unit,
    content: @Composable () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on workerId, so the logo bitmap is built again only when a different worker is shown,
    // not on every recomposition.
    val image = remember(worker.workerId) {
        worker.GetLogo(context, false).asImageBitmap()
    }
    val qualificationLabel = rememberWorkerQualificationText(worker)
    // An empty string means no result yet, which the text at the bottom shows as the loading
    // placeholder.
    var nearestFreeDay by remember { mutableStateOf("") }
    var isNearestFreeDayError by remember { mutableStateOf(false) }
    var isNearestFreeDayAvailable by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }

    // Keyed on both values, so the effect restarts for a new worker. It also restarts when a
    // recomposition sees freeDayChecked turned true, and then takes the cached branch, which
    // yields the same text without another request.
    LaunchedEffect(worker.workerId, worker.freeDayChecked) {
        // Reuse the result cached on the model once the free day has been checked
        if (worker.freeDayChecked) {
            // A checked but blank freeDay means the earlier fetch found no days, so availability
            // stays false and the button stays disabled.
            if (worker.freeDay.isNullOrBlank()) {
                nearestFreeDay = "Записи на ближайшее время нет"
            } else {
                nearestFreeDay = "Ближайшая запись на ${worker.freeDay}"
                isNearestFreeDayAvailable = true
            }

            return@LaunchedEffect
        }

        try {
            val response = api.getFirstFreeDayForWorkerAndServices(
                FreeDaysAllMedicByWorkersForServicesRequest(
                    worker.medorgId,
                    branchId,
                    doctorId,
                    worker.workerId,
                    0,
                    services
                )
            )

            // Only the first worker entry and its first working day are used. Checking both lists
            // keeps the [0] lookups from going out of range; for example, one worker entry with an
            // empty WorkingDayList still gives the "no records" text.
            if (response.WorkerWorkingDaysList.isEmpty() || response.WorkerWorkingDaysList[0].WorkingDayList.isEmpty()) {
                nearestFreeDay = "Записи на ближайшее время нет"
            } else {
                val nearestDay = DateUtils.reformatDate(
                    response.WorkerWorkingDaysList[0].WorkingDayList[0].FreeDay
                )

                nearestFreeDay = "Ближайшая запись на $nearestDay"
                isNearestFreeDayAvailable = true
                // Stores the already reformatted date, so the cached branch builds exactly the
                // same label.
                worker.freeDay = nearestDay
            }

            // Set only after a successful response, including an empty one. On an exception the
            // flag stays false, so a later restart of the effect asks the API again.
            worker.freeDayChecked = true
            isNearestFreeDayError = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the text and the warning flag change here. The availability flag is not
            // touched, so a card that never found a day keeps its button disabled.
            nearestFreeDay = "Не удалось загрузить расписание"
            isNearestFreeDayError = true
        }
    }

    // Background comes before padding, so the grey fill covers the padded area. The clickable
    // comes after padding, so only the inner area reacts to taps, and indication = null shows no
    // ripple.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (withBackground) {
                    Modifier.background(Color.LightGray)
                } else {
                    Modifier
                }
            )
            .padding(values)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick(worker) }
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 0.9 gives the text column most of the row, and what is left goes to
            // content().
            Column(
                modifier = Modifier
                    .weight(0.9F),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier
                            .size(size = 45.dp)
                            .clip(CircleShape)
                            .border(
                                width = 1.dp,
                                color = colorResource(id = R.color.cardview_shadow_start_color),
                                shape = CircleShape
                            )
                    )
                    Text(text = worker.GetFIO(), fontSize = 21.sp)
                }

                if (!worker.specialization.isNullOrBlank()) {
                    Text(text = worker.specialization, fontSize = 15.sp)
                }

                if (qualificationLabel.isNotBlank()) {
                    Text(
                        text = qualificationLabel,
                        color = colorResource(id = R.color.colorTextSecondary),
                        fontSize = 15.sp
                    )
                }

                if (!worker.workWith.isNullOrBlank()) {
                    Text(
                        text = worker.workWith,
                        color = colorResource(id = R.color.colorTextSecondary),
                        fontSize = 13.sp
                    )
                }

                if (worker.recordPrepaidOnly) {
                    Text(
                        text = "Запись только по предоплате",
                        color = colorResource(id = R.color.colorTextSecondary)
                    )
                }

                // Stays blank until the effect has produced either a date, the no-records text or
                // the error text.
                if (nearestFreeDay.isBlank()) {
                    Text(text = "Ожидается загрузка")
                } else {
                    Text(
                        text = nearestFreeDay,
                        color = if (isNearestFreeDayError) {
                            colorResource(id = R.color.colorWarning)
                        } else {
                            Color.Unspecified
                        }
                    )
                }
            }

            content()
        }

        if (onRecord != null) {
            // Unspecified turns off the enforced minimum touch-target size, so the button is not
            // padded out to the Material minimum.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides Dp.Unspecified
            ) {
                PrimaryButton(
                    text = "Записаться на приём",
                    modifier = Modifier
                        .fillMaxWidth(),
                    isLoading = isLoading,
                    enabled = isNearestFreeDayAvailable
                ) {
                    // isLoading is set before launching. invokeOnCompletion then clears it however
                    // the job ends: normal return, exception or cancellation.
                    isLoading = true
                    scope.launch {
                        onRecord(worker)
                    }.invokeOnCompletion { isLoading = false }
                }
            }
        }
    }
}
