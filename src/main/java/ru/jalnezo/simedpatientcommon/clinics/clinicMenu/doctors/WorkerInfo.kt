/*
 * Renders a scrollable doctor profile in Compose: a round photo, the name, a line about the next
 * free appointment, an optional booking button, and text blocks for specialization, qualification,
 * scope of work, experience and services. Several WorkerDataModel text fields hold literal
 * backslash-n sequences, which are turned into real line breaks before display.
 * rememberWorkerQualificationText builds one qualification line, cached per worker, and WorkerInfo
 * shows it. The suspending booking callback runs in a coroutine tied to this composition, while a
 * local flag shows the button as loading.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Joins qualification and experience, skipping null or blank parts. For example, qualification
 * "A\\nB" with experience "5" gives "A" and "B" on two lines followed by ", стаж работы 5".
 * Experience alone gives "стаж работы 5", and both blank give "". The result is cached per worker
 * and rebuilt when a worker unequal to the last one is passed.
 */
@Composable
fun rememberWorkerQualificationText(worker: WorkerDataModel): String {
    return remember(worker) {
        buildString {
            worker.qualification
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    // Replaces the two-character sequence backslash plus n with a real newline.
                    append(it.replace("\\n", "\n"))
                }
            worker.experience
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    // The separator is added only when qualification text was already appended, so
                    // the line never starts with a comma.
                    if (isNotEmpty()) append(", ")
                    append("стаж работы ${worker.experience}")
                }
        }
    }

}

/**
 * A non-null day replaces the worker's own freeDay in the status line. fillBackground set to false
 * drops the full-size gray background so the view can sit inside another screen. A null onRecord
 * hides the booking button, and a null onBack hides the back button.
 */
@Composable
fun WorkerInfo(worker: WorkerDataModel,
               day : FreeDay?=null,
               fillBackground : Boolean = true,
               onRecord : (suspend (WorkerDataModel)->Unit)? = null,
               onBack : (()->Unit)? = null){

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed only on worker.id, so a new worker object with the same id keeps the previously
    // decoded image.
    val bitmap = remember(worker.id) {
        worker.GetLogo(context, true).asImageBitmap()
    }
    // The loading flag belongs to this composable and survives recomposition. Only the booking
    // button reads it.
    val isLoading = remember{ mutableStateOf(false) }
    val qualificationText = rememberWorkerQualificationText(worker)
    // Услуги по строкам, без пустых строк в конце
    val serviceList = remember(worker.services) {
        // Keyed on worker.services, so the list is rebuilt whenever the services text changes.
        // For example, "a\\nb\\n\\n" gives ["a", "b"]. Only trailing empty lines are
        // dropped; empty lines in the middle stay.
        worker.services?.takeIf { it.isNotBlank() }?.replace("\\n", "\n")?.split("\n")
            ?.dropLastWhile { it.isEmpty() }?.toList()
    }

    // verticalScroll is applied in both branches, so the content scrolls with or without the
    // background fill.
    Column(
        modifier = (if(fillBackground)Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
        else Modifier)
            .verticalScroll(rememberScrollState()),

        ){
        Page(
            modifier = Modifier.padding(top = 15.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Фото врача
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier
                    .size(186.dp)
                    .clip(CircleShape)
                    .border(1.dp, colorResource(R.color.cardview_shadow_start_color), CircleShape)
                    .align(Alignment.CenterHorizontally)
            )

            Text(worker.GetFIO(), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Shows a shimmer placeholder while the worker's free day has not been checked and no
            // schedule answer was passed in.
            if((!worker.freeDayChecked && day == null)){
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(16.dp)
                        .shimmerEffect()
                )
            }else if(day != null){
                // Ответ с расписанием: ошибка или сообщение
                Text(
                    text = day.error ?: day.message,
                    color = colorResource(if(day.error != null) R.color.colorWarning else R.color.colorTextSecondary)
                )
            } else {
                // Ближайший свободный день из данных врача
                Text(
                    text =  if(worker.freeDay.isNullOrBlank()) "Записи на ближайшее время нет"
                    else "Ближайшая запись на ${worker.freeDay}",
                    color = colorResource(R.color.colorTextSecondary)
                )
            }
            if(worker.recordPrepaidOnly){
                Text("Запись только по предоплате", color = colorResource(R.color.colorTextSecondary))
            }
            // Кнопка записи только при заданном onRecord
            if(onRecord != null) {
                // Booking is enabled when the worker has a non-blank freeDay or the passed day
                // reports exists == true. A null day, or exists false together with a blank
                // freeDay, disables it.
                val canRecord = (!worker.freeDay.isNullOrBlank()) || (day?.exists == true)
                PrimaryButton(
                    text = "Записаться на приём",
                    modifier = Modifier.fillMaxWidth(),
                    isLoading = isLoading.value,
                    onClick = {
                        isLoading.value = true
                        scope.launch {
                            // invokeOnCompletion clears the flag when onRecord finishes, whether
                            // it completes normally, fails or is cancelled, for example when the
                            // scope leaves composition.
                            onRecord(worker)
                        }.invokeOnCompletion { isLoading.value = false }
                    },
                    enabled = canRecord
                )
            }

            worker.specialization
                ?.takeIf { it.isNotBlank()}
                ?.let {
                    PrimaryBoldText(
                        it.replace("\\n", "\n")
                    )
                }

            // The result is empty only when both qualification and experience were null or blank.
            if(qualificationText.isNotEmpty()){
                PrimaryText(qualificationText)
            }
            // Unlike specialization, this text is shown as is, without turning backslash-n into
            // newlines.
            worker.workWith
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Text(it, fontSize = 13.sp)
                }
            // Hidden when the description is empty or exactly "-1". A blank but non-empty string
            // is still shown.
            worker.description
                ?.takeIf { it.isNotEmpty() && it != "-1" }
                ?.let {
                    Column{
                        PrimaryBoldText("Опыт работы:")
                        PrimaryText(it)
                    }
                }
            // The block is hidden when nothing is left after trailing empty lines are dropped. For
            // example, services "\\n" becomes ["", ""] after the split and then [] after
            // dropLastWhile.
            serviceList?.takeIf { it.isNotEmpty() }
                ?.let { services ->
                    Column {
                        PrimaryBoldText("Услуги:")
                        services.forEach { text ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.padding(8.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .background(colorResource(R.color.colorPrimary), CircleShape)
                                )
                                PrimaryText(text)
                            }
                        }
                    }
                }
        }
        // The back button sits after Page inside the scrolling column, so it scrolls together with
        // the content.
        onBack?.let{GoBackButton(onBack)}
    }
}
