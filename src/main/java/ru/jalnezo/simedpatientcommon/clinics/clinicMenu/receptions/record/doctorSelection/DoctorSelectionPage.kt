/*
 * Composable step of a reception-record flow where the user picks a doctor and then a service
 * location (branch). Lists, loading flags and errors come from DoctorSelectionViewModel, while the
 * chosen worker, step texts and page number come from ReceptionRecordViewModel. Effects run a
 * chain: load doctors, pick a doctor, load branches for that doctor, pick a branch. When a
 * predefined branch exists, changing the branch reloads the doctors. The choice stays in local
 * state until "Далее" writes it to the record model, and the header button clears both models and
 * goes back.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ExtendedDropdownMenu
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.R

/**
 * Страница выбора врача и отделения
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoctorSelectionPage(clinicId: Int = 0, onNext: () -> Unit, onBack: () -> Unit) {
    // The cast requires a ComponentActivity host; passing it to viewModel scopes both models to
    // the activity, so other pages of the flow see the same instances and state.
    val activity = LocalActivity.current as ComponentActivity
    val recordVM = viewModel<ReceptionRecordViewModel>(activity)
    val vm = viewModel<DoctorSelectionViewModel>(activity)

    val doctors by vm.doctors.collectAsState()
    val branches by vm.branches.collectAsState()
    val isDoctorsLoading by vm.isDoctorsLoading.collectAsState()
    val isBranchesLoading by vm.isBranchesLoading.collectAsState()
    val doctorsError by vm.doctorsError.collectAsState()
    val selectedWorker by recordVM.selectedWorker.collectAsState()
    val stepsInfo by recordVM.serviceKindStepsInfo.collectAsState()

    var doctorDropdownExpanded by remember { mutableStateOf(false) }
    // Local selections are seeded from what the record model already holds, so coming back to this
    // page shows the earlier choice; they are written back only when the user presses Next.
    var selectedDoctor by remember { mutableStateOf(recordVM.selectedDoctor.value) }
    var selectedBranch by remember { mutableStateOf<BranchReceptionRecordModel?>(recordVM.selectedBranch.value) }

    // Флаг начальной загрузки
    var isInitialLoading by remember { mutableStateOf(true) }

    // Проверяем, есть ли только одна точка оказания услуг (авто-выбор, dropdown скрыт)
    val isSingleBranchClinic = remember {
        // remember has no keys, so this is computed once with the first clinicId; an unknown
        // clinic gives null, which compares unequal to 1 and keeps the branch dropdown visible.
        val clinic = ClinicRepository.getInstance(activity).getClinic(clinicId)
        clinic?.branches?.size == 1
    }

    // Read once and remembered, so the header number stays fixed while this page is on screen.
    val currentPageIndex = remember { recordVM.currentPageIndex }

    // Сброс модели
    val reset = {
        recordVM.setSelectedDoctor(null)
        recordVM.setSelectedBranch(null)
        recordVM.setDoctorId(-1)
        recordVM.setBranchId(-1)
        vm.reset()
        onBack()
    }

    // Функция загрузки врачей
    val loadDoctors = {
        // Точка учитывается только если предустановленный branchId > 0,
        // при этом выбранная пользователем точка имеет приоритет
        val predefinedBranchId = recordVM.predefinedValues.branchId
        val effectiveBranchId = if (predefinedBranchId > 0) {
            // A branch the user picked wins over the predefined one: with a predefined id of 5, a
            // chosen branch 7 gives 7, and no chosen branch gives 5.
            selectedBranch?.id ?: predefinedBranchId.coerceAtLeast(0)
        } else {
            // Without a positive predefined branch, doctors are always searched across all
            // branches, so the user's branch choice does not filter this list; for example, a
            // predefined id of -1 gives 0.
            0
        }
        vm.loadDoctors(
            clinicId = clinicId,
            branchId = effectiveBranchId, // 0 означает поиск по всем точкам
            receptionKind = recordVM.receptionKind,
            serviceKind = recordVM.serviceKind,
            worker = selectedWorker
        )
    }

    // Начальная загрузка
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the page enters composition, which makes it the only
        // load that happens before isInitialLoading is cleared.
        loadDoctors()
    }

    // При изменении выбранной точки - перезагружаем врачей
    LaunchedEffect(selectedBranch) {
        // The flag blocks this effect's first run at composition, which would repeat the initial
        // load. Without a predefined branch the reload is skipped because the branch id sent would
        // be 0 anyway.
        if (!isInitialLoading && recordVM.predefinedValues.branchId > 0) {
            loadDoctors()
        }
    }

    // Когда закончилась загрузка врачей - подставляем первого, если не был выбран
    LaunchedEffect(isDoctorsLoading, doctors) {
        // Runs when loading flips back to false, or when the list comes while it is seen false (an
        // answer before the next frame), so the list below is the finished result.
        if (isDoctorsLoading) return@LaunchedEffect
        
        val currentDoctor = selectedDoctor
        // The doctor is matched by id so a selection survives a reload. For example, with a
        // current id of 12, a new list [7, 12] keeps 12 while [7, 9] falls back to 7.
        val doctorToSelect = if (doctors.isNotEmpty()) {
            if (currentDoctor != null) {
                // Если врач был выбран - находим его в новом списке
                doctors.find { it.id == currentDoctor.id } ?: doctors[0]
            } else {
                // Иначе берем первого
                doctors[0]
            }
        } else {
            // An empty doctor list also marks branches as having no data, and the null doctor
            // keeps the Next button disabled.
            vm.setBranchesNoData()
            null // Если список пуст - сбрасываем
        }
        
        // Если врач не изменился - загружаем отделения для текущего
        if (doctorToSelect != null && currentDoctor != null && doctorToSelect.id == currentDoctor.id) {
            // The selectedDoctor effect restarts only when its key changes, so when the same
            // doctor stays selected its branches are requested here instead.
            vm.loadBranches(clinicId, doctorToSelect.id, recordVM.receptionKind, selectedWorker)
        }
        selectedDoctor = doctorToSelect
        
        // Cleared after the first finished doctor result, so from then on the branch and doctor
        // effects react to changes.
        isInitialLoading = false
    }

    // Устанавливаем выбранную точку при загрузке
    LaunchedEffect(isBranchesLoading, branches) {
        // Runs when branch loading finishes or its list comes; it may also run on an initial false
        // value before any load.
        if (isBranchesLoading) return@LaunchedEffect
        
        // Если локация не была выбрана - ищем по predefinedValues или берем первую
        if (selectedBranch == null) {
            // With nothing selected, a branch matching the predefined id is preferred, otherwise
            // the first one. An empty list leaves null, which disables Next.
            selectedBranch = branches.find { it.id == recordVM.predefinedValues.branchId }
                ?: branches.getOrNull(0)
        } else {
            // Если локация была выбрана - проверяем что она еще есть в списке
            val currentLocation = selectedBranch
            val locationInList = branches.find { it.id == currentLocation?.id }
            // The kept branch is also matched by id; if the new doctor's list lacks it, the first
            // branch or null takes its place.
            selectedBranch = locationInList ?: branches.getOrNull(0)
        }
    }

    // При изменении выбранного врача - перезагружаем отделения
    LaunchedEffect(selectedDoctor) {
        // Before the first doctor result this is skipped, because the doctor-load effect decides
        // the initial doctor and starts branch loading itself.
        if (isInitialLoading) return@LaunchedEffect
        selectedDoctor?.let {
            vm.loadBranches(clinicId, it.id, recordVM.receptionKind, selectedWorker)
        }
    }

    BackHandler(false) {
        reset()
    }

    Column(Modifier.padding(bottom = 10.dp)) {
        // The header button runs reset. It clears the record model's doctor and branch, sets both
        // ids to -1, resets this page's model and calls onBack. Page 1 gets extra vertical
        // padding.
        RecordPageHeader(
            number = currentPageIndex,
            title = stepsInfo.selectDoctor.title,
            modifier = if (currentPageIndex == 1) Modifier.padding(vertical = 16.dp) else Modifier,
            onButtonClick = reset
        )
        // The worker's name appears only when an earlier step set one, and the same worker is
        // passed to both loads.
        selectedWorker?.let { worker ->
            Text(
                text = worker.name,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                modifier = Modifier.pagePadding(bottom = 10.dp)
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.pagePadding()
        ) {
            Text(
                text = stepsInfo.selectDoctor.description,
                color = colorResource(R.color.colorBlackText)
            )

            // UI состояния для врачей
            when {
                // An error takes priority over an empty list and hides the doctor dropdown
                // entirely.
                doctorsError != null -> {
                    PrimaryTextError(
                        "Не удалось загрузить список специальностей. Проверьте подключение к интернету."
                    )
                }

                // "No specialists" shows only once loading has finished, so during a load the
                // dropdown stays visible with a spinner as its trailing icon.
                !isDoctorsLoading && doctors.isEmpty() -> {
                    PrimaryTextError("Нет доступных специалистов")
                }

                else -> {
                    ExposedDropdownMenuBox(
                        expanded = doctorDropdownExpanded,
                        onExpandedChange = {
                            if (!isDoctorsLoading) {
                                // While doctors are loading, taps on the field do not open the
                                // menu.
                                doctorDropdownExpanded = !doctorDropdownExpanded
                            }
                        }
                    ) {
                        // Текст для отображения в поле
                        val displayText = selectedDoctor?.name ?: ""

                        // A read-only field serves as the menu anchor; onValueChange ignores input
                        // because the text always comes from selectedDoctor.
                        TextEdit(
                            value = displayText,
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor(type = MenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth(),
                            enabled = !isDoctorsLoading,
                            backgroundColor = Color.Transparent,
                            verticalAlignment = Alignment.CenterVertically,
                            readOnly = true,
                            contentPadding = PaddingValues(10.dp),
                            trailingIcon = {
                                if (isDoctorsLoading) {
                                    LoadingIndicator()
                                } else {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = doctorDropdownExpanded)
                                }
                            }
                        )

                        // Контекстное меню
                        ExposedDropdownMenu(
                            expanded = doctorDropdownExpanded,
                            onDismissRequest = { doctorDropdownExpanded = false },
                            modifier = Modifier.cropDropdown(doctors)
                        ) {
                            doctors.forEach { selectionOption ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = selectionOption.name,
                                            fontWeight = FontWeight.Normal
                                        )
                                    },
                                    onClick = {
                                        doctorDropdownExpanded = false
                                        if (selectionOption != selectedDoctor) {
                                            // Choosing a different doctor triggers the
                                            // selectedDoctor effect, which loads that doctor's
                                            // branches.
                                            selectedDoctor = selectionOption
                                            if (recordVM.predefinedValues.branchId <= 0) {
                                                // With no predefined branch the old branch is
                                                // dropped, so the branch effect picks the first
                                                // branch of the new doctor's list. Otherwise a
                                                // still-listed previous branch would be kept.
                                                selectedBranch = null
                                            }
                                        }
                                    },
                                    modifier = Modifier.background(Color.White)
                                )
                            }
                        }
                    }
                }
            }

            // Выбор точки оказания услуг скрыт, если у клиники только одна точка
            if (!isSingleBranchClinic) {
                Text(
                    text = "Выберите клинику, в которую желаете записаться на приём:",
                    color = colorResource(R.color.colorBlackText)
                )
                // The dropdown collects the view model's branch flows itself. It is enabled while
                // doctors load or when some exist, so it is disabled only after a finished load
                // with no doctors.
                ExtendedDropdownMenu(
                    itemsFlow = vm.branches,
                    errorFlow = vm.branchesError,
                    isLoadingFlow = vm.isBranchesLoading,
                    selectedValue = selectedBranch?.name ?: "",
                    getName = { it.name },
                    onSelect = { selectedBranch = it },
                    placeholder = "Выберите клинику",
                    enabled = isDoctorsLoading || doctors.isNotEmpty(),
                    noDataMessage = "Нет доступных клиник",
                    errorMessage = "Не удалось загрузить список клиник. Проверьте подключение к интернету.",
                    contentPadding = PaddingValues(10.dp)
                )
            }

            // The weight pushes the button to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // Enablement needs both selections, but a reload can be in progress with old
            // selections still set, so the click checks both loading flags again.
            PrimaryButton(
                text = "Далее",
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedBranch != null && selectedDoctor != null,
                onClick = {
                    if (!isDoctorsLoading && !isBranchesLoading) {
                        // Branch and doctor objects and their ids are written to the record model
                        // only here, just before onNext moves the flow forward.
                        recordVM.setSelectedBranch(selectedBranch)
                        recordVM.setBranchId(selectedBranch?.id ?: 0)
                        recordVM.setSelectedDoctor(selectedDoctor)
                        recordVM.setDoctorId(selectedDoctor?.id ?: 0)
                        onNext()
                    } else {
                        // The Toast is posted through runOnUiThread and asks the user to wait for
                        // loading to finish.
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            )
        }
    }
}
