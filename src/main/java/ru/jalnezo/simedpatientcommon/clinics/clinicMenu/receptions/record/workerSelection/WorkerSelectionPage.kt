/*
 * Renders the booking step where the user picks a worker, optionally after picking a branch from a
 * dropdown, and stores the choice in ReceptionRecordViewModel before calling onNext. Both view
 * models use the activity as their store owner, so their state outlives this composable and is
 * shared with any other page that fetches them the same way. When useBranchSelect is set, a first
 * effect sets the organization and doctor ids and requests branches. A second effect picks a
 * branch once they arrive, and a third loads workers whenever the chosen branch changes. Going
 * back clears the stored worker, and also the branch when branch selection is on; Далее stores
 * them only if the chosen id matches a loaded worker.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerInfo
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerItem
import androidx.compose.material3.IconButton
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun WorkerSelectionPage(
    useBranchSelect: Boolean = false,
    onBack: () -> Unit, onNext: () -> Unit,
) {
    // The cast throws when no ComponentActivity hosts this composable; the activity is needed as
    // the view-model store owner and as the context below.
    val activity = LocalActivity.current as ComponentActivity
    // Created once per composition and handed to every WorkerItem row.
    val service = remember { ApiClient.getService(activity) }
    // Scoping to the activity rather than to a navigation entry is what lets this page see the
    // doctor, services and branch set by other steps.
    val receptionModel: ReceptionRecordViewModel = viewModel(
        viewModelStoreOwner = activity,
        extras = if (activity is HasDefaultViewModelProviderFactory) {
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    )
    val workersModel: WorkerSelectionViewModel = viewModel(
        viewModelStoreOwner = activity,
        extras = if (activity is HasDefaultViewModelProviderFactory) {
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    )

    // Each collected flow recomposes the page when the view model emits a new value.
    val workers = workersModel.workers.collectAsState()
    val branches = workersModel.branches.collectAsState()
    val error = workersModel.error.collectAsState()
    val branchesError = workersModel.branchesError.collectAsState()
    val isWorkersLoading = workersModel.isWorkersLoading.collectAsState()
    val isBranchesLoading = workersModel.isBranchesLoading.collectAsState()

    val doctorId = receptionModel.doctorId.collectAsState()
    // Read once, so later changes to initialSelectedBranchId are not seen here; it is the fallback
    // branch id whenever no branch is selected.
    val branchId = remember { receptionModel.initialSelectedBranchId }
    // Taken once from the selected services; a null list becomes empty, and the worker load below
    // then uses the predefined services instead.
    val servicesIds = remember {
        receptionModel.selectedServices.value?.let { list -> list.map { it.id } } ?: listOf()
    }
    var expanded by remember { mutableStateOf(false) }
    // Starts from a worker chosen earlier, otherwise the predefined worker id; -1 marks "none",
    // and the button needs a positive id.
    var selectedWorkerId by remember {
        mutableIntStateOf(
            receptionModel.selectedWorker.value?.id ?: receptionModel.predefinedValues.workerId
        )
    }
    // Computed once; true only when the clinic is found and has exactly one branch, so an unknown
    // clinic (null compared with 1) still shows the dropdown.
    val hasSingleBranch = remember {
        ClinicRepository.getInstance(context = activity)
            .getClinic(receptionModel.clinicId.value)?.branches?.size == 1
    }
    // Seeded from the view model, so coming back to this page keeps the branch chosen before.
    var selectedBranch by remember {
        mutableStateOf(receptionModel.selectedBranch.value)
    }
    var workerForInfo by remember { mutableStateOf<WorkerDataModel?>(null) }
    val currentPageIndex = remember { receptionModel.currentPageIndex }
    val steps = receptionModel.serviceKindStepsInfo.collectAsState()

    // Remembered without keys, so it keeps the useBranchSelect and onBack of the first
    // composition; both the header button and the system back run it.
    val onBackAndReset = remember {
        {
            receptionModel.setSelectedWorker(null)
            if (useBranchSelect) {
                receptionModel.setSelectedBranch(null)
            }
            onBack()
        }
    }
    BackHandler { onBackAndReset() }

    // Runs once when the page enters composition. A negative predefined doctor id is coerced to 0,
    // e.g. -1 becomes 0. A positive predefined medorgId is used as is; otherwise the id comes from
    // DataPathDefault.clinicIdLoadFromXml.
    LaunchedEffect(Unit) {
        if (useBranchSelect) {
            val doctorId = receptionModel.predefinedValues.doctorId.coerceAtLeast(0)
            receptionModel.setMedorganizationId(
                if (receptionModel.predefinedValues.medorgId > 0) {
                    receptionModel.predefinedValues.medorgId
                } else {
                    DataPathDefault.clinicIdLoadFromXml(activity)
                }
            )
            receptionModel.setDoctorId(doctorId)
            workersModel.loadBranches(
                clinicId = receptionModel.clinicId.value, doctorId = doctorId,
                receptionKind = receptionModel.receptionKind,
            )
        }
    }
    // Also runs on first composition, and when the list comes. It does nothing while branches are
    // loading.
    LaunchedEffect(isBranchesLoading.value, branches.value) {
        // A positive initial id overrides the current choice on every rerun. If that id is missing
        // from the list, the result is null and the first branch is taken instead: initial id 7
        // with branches [3, 5] selects 3. An empty list leaves the selection null.
        if(isBranchesLoading.value) return@LaunchedEffect
        if(receptionModel.initialSelectedBranchId > 0){
            selectedBranch = branches.value.firstOrNull { it.id == receptionModel.initialSelectedBranchId }
        }
        if(selectedBranch == null ) {
            selectedBranch = branches.value.firstOrNull()
        }
    }
    // Keyed on selectedBranch, so it runs on first composition and again on each change. With
    // branch selection on, no load happens until a branch is chosen.
    LaunchedEffect(selectedBranch) {
        if (useBranchSelect && selectedBranch == null) {
            return@LaunchedEffect
        }
        // The branch id falls back to the remembered initial id, and an empty services list falls
        // back to the predefined services. The doctor id is read at launch time.
        workersModel.loadWorkers(
            clinicId = receptionModel.clinicId.value,
            branchId = selectedBranch?.id ?: branchId,
            doctorId = doctorId.value, receptionKind = receptionModel.receptionKind,
            servicesIds = servicesIds.ifEmpty { receptionModel.predefinedValues.services?.map { it.id } },
        )
    }
    // The info sheet is shown only while a worker is set for it; dismissing clears that worker.
    workerForInfo?.let {
        ModalBottomSheet(
            onDismissRequest = {
                workerForInfo = null
            },
            containerColor = Color.White,
            content = {
                WorkerInfo(
                    worker = it,
                    fillBackground = false,
                )
                Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > 29) 35.dp else 60.dp))
                Spacer(modifier = Modifier.navigationBarsPadding())
            },
        )
    }

    Column {
        RecordPageHeader(
            number = currentPageIndex,
            title = steps.value.selectWorker.title,
            modifier = if (currentPageIndex == 1) Modifier.padding(horizontal = 0.dp, vertical = 16.dp)
            else Modifier,
            onButtonClick = onBackAndReset,
        )
        // The branch picker is shown only in branch mode and when the clinic is not known to have
        // exactly one branch.
        if (useBranchSelect && !hasSingleBranch) {
            Column(modifier = Modifier.pagePadding(vertical = 10.dp)) {
                Text(
                    text = "Выберите клинику, в которую желаете записаться на прием:",
                    color = colorResource(R.color.colorBlackText),
                )
                Spacer(Modifier.height(10.dp))
                // PrimaryTextError returns Unit, which is non-null, so the elvis branch, and with
                // it the dropdown, runs only when there is no branches error.
                branchesError.value?.let {
                    PrimaryTextError(
                        text = "Не удалось загрузить список клиник. Проверьте подключение к интернету.",
                    )
                } ?: ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = {
                        if (!isBranchesLoading.value) {
                            expanded = !expanded
                        }
                    },
                ) {
                    // A read-only field acts as the menu anchor and shows the selected branch
                    // name, or the placeholder when none is selected.
                    TextEdit(
                        value = selectedBranch?.name ?: "",
                        onValueChange = {},
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        backgroundColor = Color.Transparent,
                        verticalAlignment = Alignment.CenterVertically,
                        readOnly = true,
                        placeholder = ComposableSingletons.branchPlaceholder,
                        trailingIcon = {
                            if (isBranchesLoading.value) LoadingIndicator()
                            else ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        },
                        contentPadding = PaddingValues(10.dp),
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown(listItems = branches.value),
                    ) {
                        branches.value.forEach { branch ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = branch.name,
                                        fontWeight = FontWeight.Normal,
                                    )
                                },
                                onClick = {
                                    expanded = false
                                    if (selectedBranch?.id != branch.id) {
                                        // Changing to a different branch clears the worker choice,
                                        // which disables the button until a worker is picked
                                        // again. A branch with the same id is ignored, so the
                                        // workers effect is not relaunched and the current worker
                                        // stays selected.
                                        selectedWorkerId = -1
                                        selectedBranch  = branch
                                    }
                                },
                                modifier = Modifier.background(Color.White),
                            )
                        }
                    }
                }
            }
        }
        Text(
            text = steps.value.selectWorker.description,
            modifier = Modifier.pagePadding(vertical = 10.dp),
            color = colorResource(R.color.colorBlackText),
        )
        // The weighted Box takes the height left in the Column, keeping the button row visible
        // below the list.
        Box(modifier = Modifier.weight(0.9f)) {
            LazyColumn {
                items(workers.value) { worker ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // A worker without an id maps to -1, which never enables the button.
                            selectedWorkerId = worker.workerId ?: -1
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selected only when the ids match; a null workerId never equals the Int
                        // selection.
                        RadioButton(
                            selected = selectedWorkerId == worker.workerId,
                            onClick = {
                                selectedWorkerId = worker.workerId ?: -1
                            },
                            modifier = Modifier.padding(10.dp)
                        )
                        WorkerItem(
                            worker, selectedBranch?.id ?: branchId, doctorId.value, service, servicesIds,
                            onClick = { selectedWorkerId = it.workerId },
                            content = { IconButton(onClick = { workerForInfo = worker }, content = ComposableSingletons.infoIcon) }
                        )
                    }
                }
                // The empty-state item shows once loading has finished with no workers, or
                // whenever branches failed to load.
                if ((!isWorkersLoading.value && workers.value.isEmpty()) || branchesError.value != null) {
                    item(content = ComposableSingletons.emptyWorkersItem)
                }
            }
            // A workers error covers the list with a white message. Otherwise a full-screen loader
            // shows during loading, unless branches failed, since the empty item already covers
            // that case.
            error.value?.let {
                PrimaryTextError(
                    text = "Не удалось загрузить список врачей. Проверьте подключение к интернету.",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .wrapContentSize(),
                    align = TextAlign.Center
                )
            } ?: run {
                if (isWorkersLoading.value && branchesError.value == null) {
                    FullScreenLoadingIndicator()
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // If no loaded worker has the selected id, the click does nothing. In branch mode, the
            // branch id and the branch object are stored before the worker, which is converted
            // with WorkerMapper.modelToHttp before onNext runs.
            PrimaryButton(
                text = "Далее",
                onClick = {
                    workers.value.firstOrNull {
                        it.workerId == selectedWorkerId
                    }?.let {
                        if (useBranchSelect) {
                            selectedBranch?.let {
                                receptionModel.setBranchId(it.id)
                            }
                            receptionModel.setSelectedBranch(selectedBranch)
                        }
                        receptionModel.setSelectedWorker(WorkerMapper.modelToHttp(it))
                        onNext()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .pagePadding(),
                enabled = selectedWorkerId > 0 && error.value == null && branchesError.value == null,
            )
        }
    }
}
