/*
 * Lets the user check the services for the record being built in the activity-scoped
 * ReceptionRecordViewModel. Services are loaded for the model's clinic, doctor, worker, kind and
 * branch, and those already in the model (or, failing that, the predefined ones) start checked.
 * The search text filters the list, while checked ids are kept in a state list and mapped back to
 * models by getSelectedServices. When the longest preparation among the checked services is not
 * shorter than the days until reception, a warning with the earliest possible date appears.
 * "Далее" first shows the preparation dialog for checked services that have a preparation message;
 * it writes the services to the model and calls onNext either directly or when that dialog is
 * accepted.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.TextButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Locale

private val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Понятно",
        fontSize = 15.sp,
    )
}

private val searchPlaceholder = @Composable {
    PlaceholderText(text = "Поиск услуг")
}

private val closeIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_baseline_close_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary),
        modifier = Modifier.size(24.dp)
    )
}

/**
 * Lists each given service's name with its preparation text (empty when null). Dismissing only
 * closes the dialog, while "OK" calls onAccept, which the caller may use to go on to the next
 * step.
 */
@Composable
fun ServicePrepareDialog(services:List<ServiceModel>, onDismiss: () -> Unit, onAccept: () -> Unit)
{
    var enabled = remember { mutableStateOf(false) }

    // The accept button becomes available only after a short delay
    LaunchedEffect(Unit) {
        delay(2000L)

        enabled.value = true
    }

        Dialog(onDismissRequest = { onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The card's height is capped at two thirds of the screen, and the list below uses weight
        // with fill = false so it scrolls while "OK" stays visible.
        Card(
            modifier = Modifier
                .pagePadding()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 2 / 3).dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(modifier = Modifier.padding(15.dp, 15.dp, 15.dp, 7.5.dp),
                verticalArrangement = Arrangement.spacedBy(
                    dimensionResource(R.dimen.default_padding)
                ),
                horizontalAlignment = Alignment.Start
            ) {
                TextH3(stringResource(R.string.services_has_prepare))
                LazyColumn(modifier = Modifier.weight(0.9f, false),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ){
                    items(services) { s ->
                        Column {
                            Text(s.name)
                            Text(s.message_to_prepare ?: "")
                        }
                    }
                }
                TextButton(
                    modifier = Modifier.align(Alignment.End),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = colorResource(R.color.colorPrimary)
                    ),
                    onClick = onAccept,
                    enabled = enabled.value
                ) {
                    Text("OK")
                }
            }

        }
    }
}

/**
 * A checkbox row in which a tap anywhere toggles the service (no ripple), while the checkbox
 * itself reports its own new value. A price above 0 is appended with two decimals: 1200.5 becomes
 * "name - 1200.50 ₽".
 */
@Composable
private fun ServiceItem(
    model: ServiceModel,
    checked: Boolean,
    onCheckedChange: (ServiceModel, Boolean) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource, null) { onCheckedChange(model, !checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onCheckedChange(model, it) },
            colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary))
        )
        Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
        Text(
            text = if (model.price > 0) "${model.name} - ${
                String.format(Locale.US, "%.2f", model.price)} \u20BD" else model.name
        )
    }
}
/**
 * Service selection step. The "Далее" button is enabled by canProceed, which the selection-size
 * effect recomputes after every change in the number of checked services.
 */
@Composable
fun ServiceSelectionPage(onBack: () -> Unit, onNext: () -> Unit) {
    val context = LocalActivity.current as ComponentActivity
    val model = viewModel<ReceptionRecordViewModel>(context)
    val loadScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
        val apiService = remember { ApiClient.getService(context) }
        val allServices = remember { mutableStateOf<List<ServiceModel>?>(null) }
        var loadError by remember { mutableStateOf<String?>(null) }
        // Ids of the services checked by the user
        val selectedServices = remember { mutableStateListOf<Int>() }
        // Services shown in the preparation dialog
        val prepareServices = remember { mutableStateListOf<ServiceModel>() }
        val doctor = model.selectedWorker.collectAsState();
        val stepsInfo = model.serviceKindStepsInfo.collectAsState();
        val searchQuery = remember { mutableStateOf("") }
        val filteredServices = remember { mutableStateOf<List<ServiceModel>>(emptyList()) }
        val isSearching = remember { mutableStateOf(false) }
    val hasPrepareServices = remember { mutableStateOf(false) }
    val prepareMessage = remember { mutableStateOf<AnnotatedString?>(null) }
    val showServicesPrepare = remember { mutableStateOf(false) }
    val shouldGoNext = remember { mutableStateOf(false) }
    val canProceed = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val currentPageIndex = remember { model.currentPageIndex }
    // A per-clinic option, true when not set; it allows moving on without services.
    val canSkipSteps = remember {   SettingsManager.getBooleanOption(
        context, model.clinicId.value, SettingType.AllowRecordWithoutServices, true) }

        // Maps checked ids back to service models. Ids enter the list only from the loaded
        // services, so each lookup finds a match; before loading, the list is empty and nothing is
        // looked up.
        val getSelectedServices: () -> List<ServiceModel> = remember {
            {
                selectedServices.map { id -> allServices.value!!.find { it.id == id }!! }
            }
        }

        // Clears the model's services and the no-services flag before going back.
        val navigateBack = remember {
            {
                model.setSelectedServices(null)
                model.setNoServicesFlag(false)
                onBack()
            }
        }

        BackHandler(onBack = { navigateBack() })

        // A negative worker id is sent as 0 (maxOf(−1, 0) = 0). Services already in the model are
        // checked only if they exist in the loaded list; the predefined ones are used only when
        // none of those matched.
        LaunchedEffect(Unit) {
            try {
                val services = apiService.getServices(
                    medorgId = model.clinicId.value,
                    doctId = model.doctorId.value,
                    workId = maxOf(model.workerId.value, 0),
                    receptionKind = model.receptionKind,
                    branchId = model.branchId.value,
                    serviceKind = model.serviceKind)
                allServices.value = services
                model.selectedServices.value?.forEach { selectedService ->
                    if (services.any { it.id == selectedService.id}) selectedServices.add(selectedService.id)
                }
                if (selectedServices.isEmpty()){
                    model.predefinedValues.services?.forEach { selectedService ->
                        if (services.any { it.id == selectedService.id}) selectedServices.add(selectedService.id)
                    }
                }
            } catch (e: Exception) {
                // The error replaces the list area; allServices stays null, so "Далее" does
                // nothing.
                loadError = "Невозможно загрузить список услуг. Попробуйте повторить позднее."
                Log.e("ServiceSelection", e.toString())
            }
        }

        // Фильтрация услуг при изменении searchQuery или allServices
        LaunchedEffect(searchQuery.value, allServices.value) {
            // Filtering is a case-insensitive substring match on the name; a blank query shows
            // every loaded service.
            isSearching.value = true
            val query = searchQuery.value
            filteredServices.value = if (query.isBlank()) {
                allServices.value ?: emptyList()
            } else {
                allServices.value?.filter { service ->
                    service.name.contains(query, ignoreCase = true)
                } ?: emptyList()
            }
            isSearching.value = false
        }

        // Runs after every change in the number of checked services. foldRight keeps the service
        // with the largest day_to_prepare; on a tie the one nearer the end of the list is kept, so
        // [3, 5, 5] keeps the last 5.
        LaunchedEffect(selectedServices.size) {

            // Находим услугу с наибольшим числом дней для подготовки
            val (maxPrepareDays, maxPrepareService) = getSelectedServices()
                .foldRight(Pair<Int, ServiceModel?>(0, null)) { service, acc ->
                    if (service.day_to_prepare > acc.first) Pair(service.day_to_prepare, service) else acc
                }

            // The earliest allowed date is today plus (days + 1) whole days: 3 preparation days
            // give the current date + 4 × 86 400 000 ms. With this warning, proceeding is allowed
            // only while the model has no reception date yet; without it, proceeding needs at
            // least one checked service.
            if (maxPrepareDays > 0 && maxPrepareDays >= model.daysToReception) {
                val earliestDate = DateTimeHelper.fromTimestamp(
                    DateUtils.getCurrentDate().time + (maxPrepareDays + 1) * MSECS_IN_DAY
                )
                val messageBuilder = AnnotatedString.Builder()
                messageBuilder.append("Процедура ${maxPrepareService?.name} требует проведения ")
                if (maxPrepareService?.message_to_prepare!=null) {
                    // The highlighted words carry a "details" annotation with the service id,
                    // which the warning's tap handler uses to open the dialog for that one
                    // service.
                    messageBuilder.pushStringAnnotation(
                        tag = "details",
                        annotation = maxPrepareService.id.toString()
                    )
                    messageBuilder.withStyle(SpanStyle(color = Color(ContextCompat.getColor(context, R.color.colorPrimary)))) {
                        append("специальной подготовки")
                    }
                    messageBuilder.pop()
                }
                else messageBuilder.append("специальной подготовки")
                messageBuilder.append(". Записаться на нее можно не ранее ${earliestDate.getWeeklyDate()}.")

                prepareMessage.value = messageBuilder.toAnnotatedString()

                hasPrepareServices.value = true
                canProceed.value = model.selectedReceptionRecordDate.value==null
            } else {
                hasPrepareServices.value = false
                canProceed.value = selectedServices.isNotEmpty()
            }
        }

        // Accept moves on only when the dialog was opened by "Далее" and canProceed is still true;
        // opened from the warning link, it only closes.
        if (showServicesPrepare.value){
            ServicePrepareDialog(prepareServices,
                onDismiss = { showServicesPrepare.value = false },
                onAccept = {
                    showServicesPrepare.value = false
                    if (shouldGoNext.value && canProceed.value) {
                        model.setSelectedServices(getSelectedServices())
                        onNext()
                    }}
                )
        }
        // Экран выбора услуг
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom=10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The first step gets extra vertical padding around its header.
            RecordPageHeader(currentPageIndex, stepsInfo.value.selectServices.title,
                if (currentPageIndex==1) Modifier.padding(vertical = 16.dp) else Modifier,
                onButtonClick = navigateBack)
            Text(stepsInfo.value.selectServices.description,
                modifier = Modifier.pagePadding(vertical = 10.dp),
                color = colorResource(R.color.colorBlackText))
            TextEdit(searchQuery.value,
                onValueChange = {searchQuery.value = it},
                modifier = Modifier.pagePadding(vertical = 16.dp),
                placeholder = { Text("Поиск") },
                trailingIcon = {
                    if (isSearching.value){
                        LoadingIndicator(Modifier.size(24.dp))
                    }
                    else if (searchQuery.value.isNotEmpty()){
                        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                            IconButton(
                                onClick = { searchQuery.value = "" },
                                modifier = Modifier.size(24.dp)
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_baseline_close_24),
                                    contentDescription = null
                                )
                            }
                        }
                    }
                    else Icon(
                        painter = painterResource(R.drawable.ic_search),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(R.color.colorPrimary)
                    )
                },
                contentPadding = PaddingValues(10.dp),
                keyboardActions = KeyboardActions(
                    onSearch = {keyboardController?.hide()}),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search))
            // The skip button shows only when the option allows it and the selected worker is
            // known and not prepaid-only. It stores an empty service list and sets the no-services
            // flag before onNext.
            if (canSkipSteps && doctor.value?.onlyPrepaid==false) {
                SecondaryButton(
                    text = "Выбрать услугу позже",
                    modifier = Modifier.fillMaxWidth().pagePadding(vertical = 16.dp),
                    onClick = {
                        model.setSelectedServices(emptyList())
                        model.setNoServicesFlag(true)
                        onNext()
                    }
                )
            }
            Box(
                modifier = Modifier
                    .weight(0.9f),
                contentAlignment = Alignment.TopStart
            ) {
                // The first matching case wins: load error, still loading (null list), no services
                // at all, no search matches, then the list.
                when {
                    loadError != null -> {
                        PrimaryTextError(loadError ?: "")
                    }
                    allServices.value == null->{
                        FullScreenLoadingIndicator()
                    }
                    allServices.value?.isEmpty()==true -> {
                        PlaceholderText("Нет доступных услуг", Modifier.fillMaxSize().wrapContentSize())
                    }
                    searchQuery.value.isNotBlank() && filteredServices.value.isEmpty() -> {
                        PlaceholderText("Услуги не найдены", Modifier.fillMaxSize().wrapContentSize())
                    }
                    else -> {
                        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                            LazyColumn(modifier = Modifier.pagePadding(vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(
                                    dimensionResource(R.dimen.default_padding)
                                )
                            ){
                                // Rows are keyed by service id. Checking adds the id and
                                // unchecking removes it, which changes the list size and so reruns
                                // the preparation check.
                                items(filteredServices.value, key = { it.id }) { service ->
                                    ServiceItem(
                                        model = service,
                                        checked = selectedServices.contains(service.id),
                                        onCheckedChange = { item, checked ->
                                            if (checked) {
                                                selectedServices.add(item.id)
                                            } else {
                                                selectedServices.remove(item.id)
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // A tap resolves the character offset to the "details" annotation and opens the dialog
            // for that one service with shouldGoNext false, so accepting it does not leave the
            // page.
            AnimatedVisibility(visible = hasPrepareServices.value) {
                ClickableText(
                    text = prepareMessage.value!!,
                    modifier = Modifier.pagePadding(10.dp),
                    style = TextStyle(color = colorResource(R.color.colorWarning)),
                    onClick = { offset ->
                        prepareMessage.value!!.getStringAnnotations("details", offset, offset)
                            .firstOrNull()?.let { range ->
                                val id = range.item.toInt()
                                val service = allServices.value?.firstOrNull { it.id == id }
                                if (service != null) {
                                    prepareServices.clear()
                                    prepareServices.add(service)
                                    showServicesPrepare.value = true
                                    shouldGoNext.value = false
                                }
                            }
                    }
                )
            }
            // The loading flag shows progress while the click is handled, and canProceed enables
            // the button. Checked services with a preparation message are shown in the dialog
            // first; with none, the services are saved and onNext is called at once.
            PrimaryButton(
                "Далее",
                Modifier.fillMaxWidth().pagePadding(),
                isLoading.value,
                canProceed.value,
                onClick = {
                    if (allServices.value != null) {
                        val services = getSelectedServices()
                        isLoading.value = true
                        loadScope.launch {
                            try {
                                prepareServices.clear()
                                prepareServices.addAll(services.filter { it.message_to_prepare != null })
                                if (prepareServices.isNotEmpty()) {
                                    shouldGoNext.value = true
                                    showServicesPrepare.value = true
                                } else {
                                    model.setSelectedServices(services)
                                    onNext()
                                }
                            } catch (e: Exception) {
                                Log.e("ServiceSelection", e.toString())
                            } finally {
                                isLoading.value = false
                            }
                        }
                    }
                }
            )
        }
}
