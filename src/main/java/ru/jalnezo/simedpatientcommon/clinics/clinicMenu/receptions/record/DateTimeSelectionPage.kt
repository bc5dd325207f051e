/*
 * Lets the user pick a reception date and a free time slot for the record held in the
 * activity-scoped ReceptionRecordViewModel. DateTimeSelectionPageContent first works out a start
 * date (the saved date, else the first free day from the server, raised to model.minRecordDate if
 * that is later), scrolls a week pager to that week and only then sets isReady. Each pager page is
 * a WeekView that waits for isReady, fetches the free cells of its seven days and reports a tapped
 * day's cells back through onDateSelect. The page shows those cells as time chips, and "Далее"
 * writes the chosen date and time list into the model before calling onNext. DateTimeSelectionPage
 * adds the step header and a back handler that clears both values.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Composable lambdas kept as values so the pager arrow buttons can call them as arrowLeftIcon()
 * and arrowRightIcon(); both icons are tinted with colorPrimary and have no content description.
 */
private val arrowLeftIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_left),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
}

private val arrowRightIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_right),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
}

/**
 * Fixed lengths in milliseconds: a day is 86 400 000 and a week is 604 800 000. They are public so
 * other pages in this package, such as service selection, can add whole days to a timestamp.
 */
const val MSECS_IN_DAY = 1000L * 60 * 60 * 24
const val MSECS_IN_WEEK = MSECS_IN_DAY * 7

/**
 * Shifts by days × MSECS_IN_DAY and passes the result through DateUtils.getDateDay. WeekView
 * compares these days with Date.equals against dates parsed from "yyyy-MM-dd" strings, so chip
 * activation depends on both producing the same instant for the same day.
 */
private fun getFutureDay(date: Date, days: Int): Date {
    return DateUtils.getDateDay(Date(date.time + MSECS_IN_DAY * days))
}

/**
 * Plain millisecond shift with no day normalisation; WeekView uses it for the end of the requested
 * range.
 */
private fun getFutureDate(date: Date, msecs: Long): Date {
    return Date(date.time + msecs)
}

/**
 * Builds a chip label in Russian from the "EEE, dd-MMM" pattern. It drops a trailing dot,
 * upper-cases the first letter after the dash, and drops one more trailing character when more
 * than three characters follow the dash. For example, with the dash at index 6 in an 11-character
 * string, 11 − 6 = 5 > 4, so the last character is removed.
 */
private fun getWeeklyDateString(date: Date): String {
    val locale = Locale("ru", "RU")
    val format = SimpleDateFormat("EEE, dd-MMM", locale)
    var str = format.format(date).removeSuffix(".")

    // Изменить регистр первой буквы
    val sb = StringBuilder(str)
    // If the formatted text has no dash, indexOf returns −1 and the string is returned with only
    // the dot removed.
    val index = sb.indexOf('-')
    if (index > 0) {
        sb.setCharAt(index + 1, sb[index + 1].uppercaseChar())
        if (sb.length - index > 4) {
            sb.deleteCharAt(sb.length - 1)
        }
        str = sb.toString()
    }
    return str
}

/**
 * FilterChip styled with the primary colour, used for both the day chips (enabled only for days
 * with free cells) and the time chips (left at the default enabled = true). The label is 14 sp and
 * the corner radius comes from button_border_radius.
 */
@Composable
private fun DateTimeChip(
    enabled: Boolean = true,
    selected: Boolean = false,
    text: String,
    onClick: () -> Unit
) {
    val border = FilterChipDefaults.filterChipBorder(
        enabled = enabled,
        selected = selected,
        borderColor = colorResource(R.color.colorPrimary)
    )
    val colors = FilterChipDefaults.filterChipColors(
        selectedLabelColor = colorResource(R.color.colorWhite),
        selectedContainerColor = colorResource(R.color.colorPrimary)
    )
    val shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
    FilterChip(
        modifier = Modifier,
        shape = shape,
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text, fontSize = 14.sp, fontWeight = FontWeight.Normal
            )
        },
        enabled = enabled,
        colors = colors,
        border = border
    )
}

/**
 * Shows one pager week: seven day chips starting at date, which the pager sets to the first day of
 * a week. When isLoading turns false it fetches free cells for the range from date to date plus
 * one week, groups them by day in times, and mirrors the days into dates so the matching chips
 * become enabled. isDatesLoading starts true and becomes false after the fetch or the skip, and
 * the spinner stays up until then. Errors go to onError, and a successful load sends null to clear
 * the previous message.
 */
@Composable
private fun WeekView(
    date: Date,
    service: ApiService,
    model: ReceptionRecordViewModel,
    isLoading: Boolean,
    isVisible: Boolean,
    selectedDate: Date?,
    onDateSelect: (Date, List<DateTimeReceptionRecordCell>) -> Unit,
    onError: (String?) -> Unit,
) {
    // This state belongs to this pager page's composition. It survives only while the page stays
    // composed, and a page that is composed again starts empty and loads again.
    val dates = remember { mutableStateListOf<Date>() }
    val times = remember { mutableStateMapOf<Date, List<DateTimeReceptionRecordCell>>() }
    val isDatesLoading = remember { mutableStateOf(true) }

	// Runs again when this week's load ends or the page becomes the visible one. If the parent's
	// selected date falls in this week, its cells are reported again so the parent's freeTimes is
	// refilled; this is how a restored date gets its times. Example: with date on a Monday at
	// 00:00 and a selected Wednesday at 00:00, the difference is 172 800 000 ms, which lies in
	// 0..<604 800 000.
	LaunchedEffect(isDatesLoading.value, isVisible) {
		if (isVisible && !isDatesLoading.value
            && selectedDate != null
            && (selectedDate.time - date.time) in 0..<MSECS_IN_WEEK) {
			// A selected day with no free cells in this week is not reported, so the parent keeps
			// whatever freeTimes it already had.
			times[selectedDate]?.let {
                onDateSelect(selectedDate, it)
            }
        }
    }

    // Keyed only on isLoading. While the parent is not ready the effect returns at once, so
    // isDatesLoading stays true and the spinner stays visible. The fetch runs once when isLoading
    // becomes false.
    LaunchedEffect(isLoading) {
        if (isLoading)
            return@LaunchedEffect
        // Weeks that start more than one week before now are not requested: loading is marked done
        // and every chip stays disabled.
        if (date.time < Date().time - MSECS_IN_WEEK) {
            isDatesLoading.value = false
            return@LaunchedEffect
        }

        try {
            // Arguments in order: clinic id, selected branch id (0 when none is selected), worker
            // id, doctor id, reception kind, all service ids, and the start and end of the week as
            // DateUtils strings.
            val response = service.getWorkerCellsForServices(
                GetWorkerCellsForServicesRequest(
                    model.clinicId.value.toInt(),
                    model.selectedBranch.value?.id ?: 0,
                    model.workerId.value.toInt(),
                    model.doctorId.value.toInt(),
                    model.receptionKind,
                    model.allReceptionServices.map { it.servId },
                    DateUtils.toString(date),
                    DateUtils.toString(getFutureDate(date, MSECS_IN_WEEK)),
                )
            )
            if (response.success) {
                onError(null)

                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                times.clear()
                // Only the first worker's schedule is read. An empty workers list throws
                // IndexOutOfBoundsException, which is caught below without showing an error. Days
                // with no free cell get no key, so their chips stay disabled, and cells of a date
                // that appears more than once are appended.
                response.workers[0].schedule.forEach {
                    val cellsWithTimeFree = it.cells.filter { it.free }
                    if (cellsWithTimeFree.isNotEmpty()) {
                        val date = format.parse(it.date)!!
                        times[format.parse(it.date)!!] =
                            (times[date] ?: emptyList()) + cellsWithTimeFree
                    }
                }
                // dates is rebuilt from the keys of times after all days are added, so the chips
                // and the click lookup times[day]!! refer to the same set of days.
                dates.clear()
                dates.addAll(times.keys)
            }
            else {
                onError(response.message)
            }
        }
        catch (e: IndexOutOfBoundsException) {
            // Пустой ответ: ошибка не показывается
        }
        catch (e: CancellationException) {
            // Отмена загрузки: ошибка не показывается
        }
        catch (e: Exception) {
            // Any other failure shows a generic message; the finally block clears isDatesLoading
            // on every path, including the silent ones above.
            onError("Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее")
        }
        finally {
            isDatesLoading.value = false
        }
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // One chip per day offset 0..6. A chip is clickable only when its day is in dates,
            // which guarantees that times[day] exists for the non-null assertion in onClick.
            for (dayOfWeek in 0..6) {
                val day = getFutureDay(date, dayOfWeek)
                val isActivated = dates.contains(day)
                val isSelected = selectedDate == day
                DateTimeChip(
                    enabled = isActivated,
                    selected = isSelected,
                    text = getWeeklyDateString(day),
                    onClick = { onDateSelect(day, times[day]!!) }
                )
            }
        }

        // The spinner overlays the chips while the parent is still positioning the pager or this
        // week is loading.
        if (isLoading || isDatesLoading.value) {
            LoadingIndicator(Modifier.size(40.dp))
        }
    }
}

/**
 * Holds the page state and coordinates the pager, the WeekViews and the time chips. Call order on
 * entry: the start-date effect positions the pager and then sets isReady; the WeekViews load; then
 * the saved time, if any, is matched against the freeTimes list as it refills.
 */
@Composable
private fun DateTimeSelectionPageContent(onNext: () -> Unit) {
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val model = viewModel<ReceptionRecordViewModel>(context)
    val service = remember { ApiClient.getService(context) }

    // 100 pages with page 50 as the current week. Page i shows the week offset by i − 50, so the
    // user can go 50 weeks back and 49 weeks forward; page 53, for example, is three weeks ahead.
    val startPageIndex = 50
    val pagerState = rememberPagerState(startPageIndex) { 2 * startPageIndex }

    // freeTimes holds the free cells of the selected day and selectedTime holds the chosen one of
    // them; both are replaced whenever a day is picked.
    val freeTimes = remember { mutableStateListOf<DateTimeReceptionRecordCell>() }
    val selectedDate = remember { mutableStateOf<Date?>(null) }
    val selectedTime = remember { mutableStateOf<DateTimeReceptionRecordCell?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val noAvailableDatesError = remember { mutableStateOf(false) }
    // isReady stays false until the pager has reached the start week. While it is false, every
    // WeekView gets isLoading = true and fetches nothing, and picking a day keeps selectedTime so
    // a restored time is not lost.
    val isReady = remember { mutableStateOf(false) }

    val selectedReceptionRecordDate by model.selectedReceptionRecordDate.collectAsState()
    val selectedReceptionRecordTime by model.selectedReceptionRecordTime.collectAsState()
    // True only when the model already held a time list at first composition. It is cleared once
    // that time has been found among the free cells, so the restore happens at most once.
    val hasSelectedReceptionRecordTime = remember { mutableStateOf(!model.selectedReceptionRecordTime.value.isNullOrEmpty()) }
    val selectedServices by model.selectedServices.collectAsState()
    val stepsInfo by model.serviceKindStepsInfo.collectAsState()
    // Read once from the selected doctor. When true, the time list is replaced by a notice and
    // "Далее" needs only a date.
    val isRecordWithoutTime = remember { model.selectedDoctor.value?.recordWithoutTime == true }

    // Runs once. It starts from the current date and takes the saved date if one exists, otherwise
    // the first free day reported by the server. An empty free-day list ends in
    // IndexOutOfBoundsException and shows the "no records" text, while other errors set loadError;
    // in both cases the search continues from the current date.
    LaunchedEffect(Unit) {
        // Получить минимальную дату начиная с которой будет проводиться поиск
        var date = DateUtils.getCurrentDate()
        try {
			val value = selectedReceptionRecordDate
			if (!value.isNullOrEmpty()) {
				date = DateUtils.fromString(value)
				}
			else {
                val firstFreeDayResponse = service.getFirstFreeDayForWorkerAndServices(
                    FreeDaysAllMedicByWorkersForServicesRequest(
                        model.clinicId.value.toInt(),
                        model.selectedBranch.value?.id ?: 0,
                        model.doctorId.value.toInt(),
                        model.workerId.value.toInt(),
                        model.receptionKind,
                        model.allReceptionServices.map { it.servId },
                    )
                )
                date = DateUtils.fromString(firstFreeDayResponse.WorkerWorkingDaysList[0].WorkingDayList[0].FreeDay)
            }
        }
        catch (e: IndexOutOfBoundsException) {
            noAvailableDatesError.value = true
        }
        catch (e: Exception) {
            loadError.value = "Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее."
        }

        // The model's minimum record date replaces the found date when it is later, so the pager
        // never opens on a week before it.
        val minRecordDate = model.minRecordDate
        if (minRecordDate != null) {
            // Проверить, не больше ли минимальная дата записи той, что нашлась
            date = maxOf(minRecordDate.toDate(), date)
        }

        // Установить страницу первой недели, на которой есть даты
        val currentWeekFirstDay = DateUtils.getFirstDayOfWeek()
        val minRecordWeekFirstDay = DateUtils.getFirstDayOfWeek(date)
        // Whole weeks between the current week's start and the target week's start, using integer
        // division. A target two weeks ahead gives 1 209 600 000 / 604 800 000 = 2, so the pager
        // goes to page 52.
        val weekOffset = ((minRecordWeekFirstDay.time - currentWeekFirstDay.time) / MSECS_IN_WEEK).toInt()
        if (weekOffset != 0) {
            // animateScrollToPage suspends until the scroll ends, so the date restore and isReady
            // below happen only after the pager shows the target week.
            pagerState.animateScrollToPage(startPageIndex + weekOffset)
        }

        // A saved date is restored before isReady is set, once the jump to its week has ended.
        if (!selectedReceptionRecordDate.isNullOrEmpty()) {
			selectedDate.value = DateUtils.fromString(selectedReceptionRecordDate!!)
		}
		isReady.value = true
    }

    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { page ->
			if (isReady.value) {
				return@collect
			}
            freeTimes.clear()
            selectedTime.value = null
        }
    }

    // If the pager settles on a page other than currentPage while isReady is still false, it is
    // snapped to the settled page and isReady is set here.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (!isReady.value && page != pagerState.currentPage) {
                pagerState.scrollToPage(page)
                isReady.value = true
            }
        }
    }

    // Keyed on a copy of the list contents, so it runs each time freeTimes is refilled. A saved
    // time is selected only when a free cell with the same date and time_start is present.
    LaunchedEffect(freeTimes.toList()) {
        if (hasSelectedReceptionRecordTime.value && !selectedReceptionRecordTime.isNullOrEmpty()) {
            if (freeTimes.firstOrNull { freeTime -> freeTime.date == selectedReceptionRecordTime!![0].date && freeTime.time_start == selectedReceptionRecordTime!![0].time_start } != null) {
                selectedTime.value = selectedReceptionRecordTime!![0]
                hasSelectedReceptionRecordTime.value = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(bottom = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            stepsInfo.selectDateTime.description,
            modifier = Modifier.pagePadding(),
            color = colorResource(R.color.colorBlackText)
        )

        if (loadError.value != null) {
            PrimaryTextError(loadError.value!!, modifier = Modifier.pagePadding())
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Кнопка предыдущей недели
                IconButton(
                    onClick = {
                        scope.launch {
                            // The bounds checks keep the arrow buttons inside pages 0..pageCount −
                            // 1; at either end the click does nothing.
                            if (pagerState.currentPage > 0) {
                                pagerState.animateScrollToPage(page = pagerState.currentPage - 1)
                            }
                        }
                    }
                ) {
                    arrowLeftIcon()
                }

                PrimaryText("Дата:", modifier = Modifier.padding(horizontal = 20.dp), weight = FontWeight.Bold)

                // Кнопка следующей недели
                IconButton(
                    onClick = {
                        scope.launch {
                            if (pagerState.currentPage < pagerState.pageCount - 1) {
                                pagerState.animateScrollToPage(page = pagerState.currentPage + 1)
                            }
                        }
                    }
                ) {
                    arrowRightIcon()
                }
            }

            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                beyondViewportPageCount = 1
            ) { index ->
                // Текущая дата для страницы пейджера
                val date = DateUtils.getFirstDayOfWeek(Date(Date().time + (index - startPageIndex) * MSECS_IN_WEEK))

                // Only the page equal to currentPage is visible, which lets WeekView restore the
                // selected day's cells when its week comes into view.
                WeekView(
                    date = date,
                    service = service,
                    model = model,
                    isLoading = !isReady.value,
                    isVisible = index == pagerState.currentPage,
                    selectedDate = selectedDate.value,
                    onDateSelect = { date, times ->
                        selectedDate.value = date
                        if (isReady.value)
                            selectedTime.value = null
                        freeTimes.clear()
                        freeTimes.addAll(times)
                    },
                    onError = { loadError.value = it }
                )
            }
        }

        // The lower block shows the first case that applies: no available dates, a selected date
        // the model does not allow, a record without time, or the time chips.
        Column(
            modifier = Modifier
				.fillMaxWidth()
                .pagePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Отмеченное пользователем время
            if (noAvailableDatesError.value) {
                PrimaryText(
                    "Записи на ближайшее время нет",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
			}
			else if (!model.isDateAllowed(selectedDate.value)) {
				// A single selected service is named, falling back to the generic phrase when its
				// name is null; no services or several services use "выбранные услуги".
				val servicesStr = if (selectedServices != null)
				(if (selectedServices!!.size == 1) selectedServices!![0].name else "выбранные услуги") ?: "выбранные услуги"
		    	else "выбранные услуги"
				PrimaryTextError(
					"Записаться на $servicesStr можно не ранее ${model.minRecordDate?.weeklyDate}",
					modifier = Modifier.padding(5.dp),
					align = TextAlign.Center
			)
            }
            else if (isRecordWithoutTime) {
                PrimaryText(
                    "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    align = TextAlign.Center,
                    weight = FontWeight.Bold
                )
            }
            else {
                PrimaryText("Время:", modifier = Modifier.align(Alignment.CenterHorizontally), weight = FontWeight.Bold)
				Row(
					modifier = Modifier.Companion.fillMaxWidth().padding(top = 10.dp),
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.Top
				) {
					// The placeholder shows until a day with free cells has been reported.
					if (freeTimes.isEmpty()) {
						PlaceholderText("Выберите дату")
					}
					else {
						// Список доступного для записи времени
						FlowRow(
							horizontalArrangement = Arrangement.spacedBy(10.dp)
						) {
							freeTimes.forEach {
								// A chip counts as selected when its date and time_start match
								// selectedTime rather than by object identity, so a cell restored
								// from the model highlights the matching freshly loaded cell.
								val isSelected = selectedTime.value?.date == it.date && selectedTime.value?.time_start == it.time_start
								DateTimeChip(
									selected = isSelected,
									text = it.time_start,
									onClick = { selectedTime.value = it },
								)
							}
						}
					}
				}
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        // Enabled once a date is chosen and either the record needs no time or a time is chosen.
        PrimaryButton(
            modifier = Modifier.fillMaxWidth().pagePadding(),
            text = "Далее",
            enabled = selectedDate.value != null && (isRecordWithoutTime || selectedTime.value != null),
            onClick = {
                val date = selectedDate.value!!
                model.setSelectedReceptionDate(DateUtils.toString(date))
                if (isRecordWithoutTime) {
                    // A record without time stores a single synthetic cell: the date string, empty
                    // time fields, true, and the selected branch id, which must not be null here.
                    model.setSelectedTimeList(listOf(DateTimeReceptionRecordCell(DateUtils.toString(date), "", "", true, model.selectedBranch.value!!.id)))
                }
                else {
                    // With a time slot, the record's branch is taken from the chosen cell, so the
                    // model's branch id can change to the cell's branch.
                    model.setSelectedTimeList(listOf(selectedTime.value!!))
                    model.setBranchId(selectedTime.value!!.branch_id)
                }
                onNext()
            }
        )
    }
}

/**
 * Entry composable for the date-and-time step: the step header above the content. Both the system
 * back and the header button clear the saved date and time list before onBack, so coming back
 * later starts again from the first free day.
 */
@Composable
fun DateTimeSelectionPage(onBack: () -> Unit, onNext: () -> Unit) {
    val context = LocalActivity.current as ComponentActivity
    val model = viewModel<ReceptionRecordViewModel>(context)
    // The step number is read once from the model and does not follow later changes.
    val currentPage = remember { model.currentPageIndex }
    val stepsInfo by model.serviceKindStepsInfo.collectAsState()

    val handleBackPress: () -> Unit = remember {
        {
            model.setSelectedReceptionDate(null)
            model.setSelectedTimeList(null)
            onBack()
        }
    }

    BackHandler { handleBackPress() }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RecordPageHeader(currentPage, stepsInfo.selectDateTime.title, onButtonClick = handleBackPress)
        DateTimeSelectionPageContent(onNext)
    }
}
