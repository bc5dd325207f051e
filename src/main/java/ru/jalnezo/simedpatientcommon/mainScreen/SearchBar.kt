/*
 * Builds the main-screen search card: a text field, plus a results panel below it that opens while
 * the field is focused or holds more than two characters. Each keystroke goes into a
 * MutableStateFlow. A long-lived effect debounces that flow and hands each settled value to
 * SearchQueryCollector, together with the database helper, the loading flag and the three result
 * states that the panel reads. Results are grouped into worker, speciality and service sections,
 * and each row shows the current query in bold. Taps go to the navigation callbacks. Focus changes
 * are reported to onFocusChanged with the field's top edge in root coordinates.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

@OptIn(FlowPreview::class)
@Composable
fun SearchBar(
    navigateToDoctorServices: (DoctorModel) -> Unit,
    navigateToService: (workerId: Int, serviceId: Int) -> Unit,
    navigateToWorker: (workerId: Int, specialityId: Int) -> Unit,
    onFocusChanged: (hasFocus: Boolean, top: Float) -> Unit,
) {
    // The search bar must be hosted in a ComponentActivity; any other host, or no activity at all,
    // makes this cast throw.
    val context = LocalActivity.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val localFocusManager = LocalFocusManager.current

    // Сервис базы данных
    val dbHelper: DBHelper = remember {
        // The helper is remembered, so getInstance runs once per composition of SearchBar, not on
        // every recomposition.
        ApplicationDataManager.getInstance(context).database
    }

    // Состояние фокуса
    val interactionSource = remember { MutableInteractionSource() }
    // Keeps the results panel open while the field has focus, even when the query is too short to
    // count on its own.
    val isFocused = interactionSource.collectIsFocusedAsState()
    // Starts at 0 and is overwritten on every layout pass by the field; a focus event that arrives
    // before the first layout reports 0 as the top.
    val searchBarTop = remember { mutableFloatStateOf(0f) }

    // Состояния ввода и результатов
    val inputQuery = remember { MutableStateFlow("") }
    val query = inputQuery.collectAsState()
    val isLoading = remember { mutableStateOf(false) }
    val workersQueryResult = remember { mutableStateOf<List<WorkerDataModel>>(listOf()) }
    val doctorsQueryResult = remember { mutableStateOf<List<DoctorModel>>(listOf()) }
    val servicesQueryResult = remember { mutableStateOf<List<ServiceSearchModel>>(listOf()) }
    // Gates the field's enabled flag below API level Q only; from Q on, the field is always
    // enabled and this flag has no visible effect.
    val completelyFetched = remember { mutableStateOf(false) }

    // Restarts whenever the flag changes. When it is false, the effect waits 100 ms and sets it to
    // true, so older devices see the field disabled for about 100 ms at start and after each
    // clear. Setting it to true restarts the effect once more, but that run finds it already true
    // and stops.
    LaunchedEffect(completelyFetched.value) {
        delay(100)
        if (!completelyFetched.value)
            completelyFetched.value = true
    }

    // Поиск запускается после паузы ввода в 500 мс
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collection runs for the life of the composable and is cancelled
        // when it leaves composition. A value reaches the collector only after 500 ms with no
        // newer input; typing "abc" quickly yields one search for "abc". The StateFlow's initial
        // empty string is delivered too, and equal consecutive values are not re-emitted.
        inputQuery
            .debounce(500)
            .collect(
                SearchQueryCollector(
                    dbHelper, isLoading, query, workersQueryResult, doctorsQueryResult, servicesQueryResult
                )
            )
    }

    // animateContentSize animates the card height as the 300 dp results panel appears or
    // disappears.
    ElevatedCard(
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(R.color.colorWhite)
        ),
        modifier = Modifier
            .padding(horizontal = dimensionResource(R.dimen.page_horizontal_padding))
            .fillMaxWidth()
            .animateContentSize(),
    ) {
        // The Search key on the keyboard only hides the keyboard and clears focus; it does not
        // start a search, which is always driven by the debounced flow.
        TextField(
            value = query.value,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { layoutCoordinates ->
                    searchBarTop.floatValue = layoutCoordinates.boundsInRoot().top
                }
                .onFocusEvent { focusChanged ->
                    onFocusChanged(focusChanged.isFocused, searchBarTop.floatValue)
                },
            enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) true else completelyFetched.value,
            onValueChange = { inputQuery.value = it },
            textStyle = TextStyle.Default.copy(fontSize = 18.sp),
            placeholder = {
                Text(text = "Поиск")
            },
            trailingIcon = {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // The loading flag is shared with SearchQueryCollector, which receives the
                    // same state object.
                    if (isLoading.value)  // Индикатор процесса загрузки результата
                        LoadingIndicator()

                    // Clearing empties the text, which also reaches the debounced search as an
                    // empty query. It then drops focus and resets completelyFetched, which briefly
                    // disables the field below API Q.
                    IconButton(
                        onClick = {
                            inputQuery.value = ""
                            localFocusManager.clearFocus()
                            completelyFetched.value = false
                        }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_close_round),
                            contentDescription = null,
                            modifier = Modifier
                                .size(32.dp)
                                .padding(end = 0.dp),
                            tint = colorResource(R.color.colorThird)
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                keyboardController?.hide()
                localFocusManager.clearFocus()
            }),
            interactionSource = interactionSource,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            )
        )

        when {
            // Example: "ab" with no focus hides the panel, and "abc" keeps it shown after focus is
            // lost. When neither condition holds, the when has no matching branch and nothing is
            // drawn under the field.
            isFocused.value || query.value.length > 2 -> {
                HorizontalDivider(
                    Modifier,
                    1.dp,
                    colorResource(R.color.colorLine)
                )

                // This empty state also appears while the field is focused before any search has
                // filled a list, or when the query is short.
                if (
                    workersQueryResult.value.isEmpty()
                    && doctorsQueryResult.value.isEmpty()
                    && servicesQueryResult.value.isEmpty()
                ) {
                    // Нет результата поиска
                    Row(
                        modifier = Modifier
                            .height(300.dp)
                            .padding(horizontal = 15.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_search),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(32.dp)
                                    .padding(end = 10.dp),
                                tint = colorResource(R.color.colorTextThird)
                            )
                            Text(
                                text = "По Вашему запросу ничего не найдено",
                                color = colorResource(R.color.colorTextThird)
                            )
                        }
                    }
                } else {
                    // Есть результаты поиска
                    LazyColumn(
                        modifier = Modifier
                            .height(300.dp)
                    ) {
                        // Each section, header included, is emitted only when its list is
                        // non-empty, so section order stays fixed while missing sections are
                        // skipped.
                        if (workersQueryResult.value.isNotEmpty()) {
                            // Вывод результатов поиска медработников
                            item {
                                SectionHeader("Медицинский персонал")
                            }
                            // Lazy list keys must be unique across the whole LazyColumn, not just
                            // this section. Keys carry a section prefix, so equal ids in different
                            // sections do not clash, but a duplicate workerId still would.
                            items(
                                workersQueryResult.value,
                                key = { "worker_${it.workerId}" }
                            ) { worker ->
                                WorkerSearchResult(worker, query.value) {
                                    // A worker without a speciality opens with speciality 0.
                                    navigateToWorker(
                                        worker.workerId,
                                        worker.doctors.firstOrNull()?.id ?: 0
                                    )
                                }
                            }
                        }

                        if (doctorsQueryResult.value.isNotEmpty()) {
                            // Вывод результатов поиска специальностей
                            item {
                                SectionHeader("Специальности")
                            }
                            // Prefixed with "doctor_" so a doctor id equal to a worker id does not
                            // clash; two doctors with the same id in this list still would.
                            items(
                                doctorsQueryResult.value,
                                key = { "doctor_${it.id}" }
                            ) { doctor ->
                                DoctorSearchResult(doctor, query.value) {
                                    navigateToDoctorServices(doctor)
                                }
                            }
                        }

                        if (servicesQueryResult.value.isNotEmpty()) {
                            // Вывод результатов поиска услуг
                            item {
                                SectionHeader("Медицинские услуги")
                            }
                            // The key combines both ids, so one service listed under two doctors
                            // gets two distinct rows.
                            items(
                                servicesQueryResult.value,
                                key = { "service_${it.doctorId}_${it.serviceId}" }
                            ) { service ->
                                ServiceSearchResult(service, query.value) {
                                    // The callback's first argument, named workerId, receives
                                    // service.doctorId.
                                    navigateToService(service.doctorId, service.serviceId)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a gray full-width band with a bold title and a divider below it, separating sections in
 * the results list.
 */
@Composable
private fun SectionHeader(title: String) {
    Column(
        modifier = Modifier
            .background(colorResource(R.color.colorBackgroundGray))
            .fillMaxWidth()
    ) {
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 10.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.colorLine)
        )
    }
}

/**
 * Draws one worker row: a round avatar, the highlighted full name, and below it the worker's
 * doctor entries joined into one highlighted line.
 */
@Composable
private fun WorkerSearchResult(
    worker: WorkerDataModel,
    query: String,
    onClick: () -> Unit
) {
    val context = LocalContext.current

    // Keyed on workerId, so GetLogo is not rerun on recomposition; a new logo for the same worker
    // id will not show until the key changes.
    val workerLogo = remember(worker.workerId) {
        worker.GetLogo(context, false).asImageBitmap()
    }
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            bitmap = workerLogo,
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .border(
                    1.dp,
                    colorResource(R.color.cardview_shadow_start_color),
                    CircleShape
                )
        )
        Column {
            Text(
                text = highlightMatches(worker.GetFIO(), query),
                fontSize = 15.sp
            )
            Spacer(modifier = Modifier.height(5.dp))
            // Only the first name is capitalized and the rest are lowercased, so ["surgeon",
            // "Cardiologist"] becomes "Surgeon, cardiologist" before matches are bolded.
            Text(
                text = highlightMatches(
                    worker.doctors.mapIndexed { index, e ->
                        return@mapIndexed if (index == 0) capitalize(
                            e.name
                        ) else e.name.lowercase()
                    }.joinToString(", "),
                    query
                ),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Draws one speciality row: only the highlighted name, clickable across the full width.
 */
@Composable
private fun DoctorSearchResult(
    doctor: DoctorModel,
    query: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = highlightMatches(
                doctor.name,
                query
            ),
            fontSize = 15.sp
        )
    }
}

/**
 * Draws one service row in the same form as a speciality row, using the service name.
 */
@Composable
private fun ServiceSearchResult(
    service: ServiceSearchModel,
    query: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = highlightMatches(
                service.serviceName,
                query
            ),
            fontSize = 15.sp
        )
    }
}

/**
 * Upper-cases only the first character and leaves the rest as it is; "dentist" becomes "Dentist"
 * and "ECG" stays "ECG".
 */
private fun capitalize(text: String): String {
    return text.run {
        // An empty string is returned as is, since first() would throw on it.
        if (!isNotEmpty()) return text
        val firstCharCapitalized = if (first().isLowerCase()) {
            // titlecase returns a String, not a Char, because some characters title-case to more
            // than one character. Locale.ROOT keeps the result independent of the device language.
            first().titlecase(Locale.ROOT)
        } else {
            first().toString()
        }
        return firstCharCapitalized + substring(1)
    }
}

// Выделяет жирным все вхождения pattern в тексте без учёта регистра
private fun highlightMatches(text: String, pattern: String): AnnotatedString {
    // The query is escaped so characters such as "." or "(" match literally, and findAll returns
    // matches that do not overlap. range.last is inclusive while Range.end is exclusive, hence the
    // +1: "Therapist" with "rap" matches 3..5, giving a bold span from 3 to 6. An empty query
    // gives only zero-length matches, so nothing is bolded.
    return AnnotatedString(
        text = text,
        spanStyles = Regex(
            Regex.escape(pattern),
            RegexOption.IGNORE_CASE
        ).findAll(text).map {
            AnnotatedString.Range(
                SpanStyle(
                    fontWeight = FontWeight.Bold
                ),
                start = it.range.first,
                end = it.range.last + 1
            )
        }.toList()
    )
}
