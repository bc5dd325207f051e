/*
 * Draws a clinic's staff list with a doctor picker above it. The screen reads the lists, the
 * selected doctor, the error and two loading flags from an activity-scoped WorkersViewModel. It
 * writes back only through setSelectedDoctorId when an entry is picked, then scrolls the list to
 * its top. Rows are drawn from filteredWorkers, optionally narrowed to senior medical staff by a
 * stored setting. A call-the-clinic block is appended once loading ends, and an error message
 * replaces the whole list.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.service.ListBottom
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.constants.WorkerPostType
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
// branchId используем для понимания, какая клиника выбрана
// isLocked используем для отображения блокировки экрана
fun WorkersListPage(
  clinicId: Int,
  branchId: Int,
  doctorId: Int,
  isLocked: Boolean,
  onRecord: suspend (workerModel: WorkerDataModel) -> Unit,
  onShowWorker: (worker: WorkerDataModel) -> Unit,
) {
  // The cast throws if there is no current activity or it is not a ComponentActivity, so this page
  // must be hosted by one.
  val activity = LocalActivity.current as ComponentActivity
  // Получаем данные текущего пользователя
  val userModel = viewModel<UserDataViewModel>(activity)
  // Both view models are scoped to the activity, not to this composable, so the loaded lists and
  // the selected doctor outlive this screen leaving composition for as long as the activity lives.
  val workersViewModel = viewModel<WorkersViewModel>(activity)
  // LazyColumnState прописываем, чтобы была возможность прокручивать список в начало, когда выбрали врача
  val listState = rememberLazyListState()
  val coroutineScope = rememberCoroutineScope()

  // Keyless remember evaluates once per entry into composition. A branchId of 0 yields null and
  // hides the clinic header. A later change to branchId or to the repository's default clinic is
  // not picked up here.
  val defaultClinic = remember {
    if (branchId == 0) null
    else ClinicRepository.getInstance(activity).defaultClinic.value
  }

  // Read once and remembered, so toggling the setting elsewhere only takes effect when this screen
  // is composed anew.
  val showOnlySenior = remember {
    SettingsManager.getBooleanOption(activity, SettingType.ShowOnlySeniorMedical)
  }

  // Подключаем сервис запросов на сервер
  val service = remember {
    // One service instance is kept across recompositions and handed to every WorkerItem.
    ApiClient.getService(activity)
  }

  val activeUser by userModel.activeUser.collectAsState()

  // Состояние dropdown - открый ли он
  var expanded by remember {
    mutableStateOf(false)
  }

  // Each collected flow triggers recomposition of this function whenever the view model emits a
  // new value.
  val doctors by workersViewModel.doctors.collectAsState()
  val filteredWorkers by workersViewModel.filteredWorkers.collectAsState()
  val error by workersViewModel.error.collectAsState()
  val selectedDoctor by workersViewModel.selectedDoctor.collectAsState()
  val isWorkersLoading by workersViewModel.isWorkersLoading.collectAsState()
  val isDoctorsLoading by workersViewModel.isDoctorsLoading.collectAsState()

  // The dropdown opens and is enabled only once the doctors have loaded without error.
  val canShow = !isDoctorsLoading && error == null

  // При включенной настройке показываем только старший медперсонал
  val visibleWorkers = remember(filteredWorkers) {
    // For example, with three workers of which one is MedicalSenior and the setting on, one row is
    // shown. Keying only on filteredWorkers is enough because showOnlySenior never changes within
    // this composition.
    if (showOnlySenior)
      filteredWorkers.filter { it.workerPostType == WorkerPostType.MedicalSenior }
    else
      filteredWorkers
  }

  // Если модель пользователь еще не загрузилась, то показываем окно загрузки
  if (activeUser == null) {
    FullScreenLoadingIndicator()
    // This early exit comes after every remember and collectAsState call, so those calls run in
    // the same order on every composition, whether or not the user has loaded.
    return
  }

  // A clickable with no indication and an empty handler swallows taps anywhere on the page without
  // a ripple.
  Column(modifier = Modifier
    .fillMaxSize()
    .clickable(
      interactionSource = remember { MutableInteractionSource() },
      indication = null,
      onClick = {}
    )
  ) {
    Column(modifier = Modifier
      .fillMaxWidth()
      .background(color = Color.White)
    ) {
      PageHeader(text = "Врачи")

      Column(modifier = Modifier
        .pagePadding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
      ) {
        // Non-null only when branchId was non-zero at first composition.
        if (defaultClinic != null) {
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
          ) {
            Image(
              modifier = Modifier.size(21.dp),
              painter = painterResource(R.drawable.logo_small),
              contentDescription = null
            )
            // If no branch of the default clinic matches branchId, an empty name is shown next to
            // the logo.
            Text(
              text = defaultClinic.branches.firstOrNull { it.branchId == branchId }?.name ?: "",
              fontSize = 16.sp
            )
          }
        }
        // Выпадающий список выбора врача
        ExposedDropdownMenuBox(
          expanded = expanded,
          onExpandedChange = {
            // Если выпадающее меню еще загружается или есть ошибка -- не показываем
            if (canShow) {
              // While doctors are loading or have failed, taps on the field leave the menu closed.
              expanded = !expanded
            }
          }
        ) {
          // The field is read-only and only displays the selected doctor's name; selection happens
          // solely through the menu items below.
          TextEdit(
            value = selectedDoctor.name,
            onValueChange = {},
            modifier = Modifier
              .menuAnchor(MenuAnchorType.PrimaryNotEditable)
              .fillMaxWidth(),
            readOnly = true,
            enabled = canShow,
            backgroundColor = Color.Transparent,
            verticalAlignment = Alignment.CenterVertically,
            placeholder = ComposableSingletonsWorkersListPageKt.specialityPlaceholder,
            prefix = {
              Icon(Icons.Default.Person, contentDescription = null)
            },
            trailingIcon = {
              if (isDoctorsLoading)
                LoadingIndicator()
              else
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            contentPadding = PaddingValues(10.dp)
          )
          ExposedDropdownMenu(
            modifier = Modifier.cropDropdown(doctors),
            expanded = expanded,
            onDismissRequest = { expanded = false }
          ) {
            // The menu is closed first, then the view model is told the new id, which drives
            // filteredWorkers. scrollToItem is a suspend call, so it runs in the remembered scope,
            // returning the list to the top for the new selection.
            doctors.forEach { doctor ->
              DropdownMenuItem(
                modifier = Modifier.background(Color.White),
                text = {
                  Text(
                    text = doctor.name,
                    fontWeight = FontWeight.Normal
                  )
                },
                onClick = {
                  expanded = false
                  workersViewModel.setSelectedDoctorId(doctor.id)
                  coroutineScope.launch {
                    listState.scrollToItem(0)
                  }
                }
              )
            }
          }
        }
      }
    }

    // Separates the header and picker from the scrolling content.
    ListBorder()

    // Any error replaces the list entirely and, through canShow, also disables the picker.
    if (error == null) {
      //Отображаем загрузку страницы... Пока она не загрузиться, будем отображать картинку загрузки
      Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {

        // При этом мы всем передаем branchId клиники, чтобы понимать, куда записываемся
        if (!isLocked) {
          // The list is not composed at all while locked; only the loading overlay shows. Rows are
          // keyed by workerId, so each workerId must be unique within visibleWorkers, since
          // LazyColumn rejects duplicate keys. A negative selected doctor id is passed to rows as
          // 0, e.g. -1 becomes 0 while 5 stays 5.
          LazyColumn(state = listState) {
            // Подключаем лист элементов, чтобы можно было красиво перебрать все
            items(visibleWorkers, key = { worker -> worker.workerId }) { worker ->
              WorkerItem(
                worker,
                branchId = branchId,
                doctorId = if (selectedDoctor.id < 0) 0 else selectedDoctor.id,
                api = service,
                onRecord = onRecord,
                onClick = { onShowWorker(it) }
              )

              // A divider follows every row, the last one included.
              HorizontalDivider(
                color = colorResource(R.color.colorLine),
                thickness = 1.dp
              )
            }

            // Если все данные уже загрузились, показываем в конце списка блок звонка в клинику
            if (!isWorkersLoading) {
              // Appended only after workers finish loading, so the call block never sits beneath a
              // partly filled list.
              item {
                ClinicCall(clinicId = clinicId, branchId = branchId)
              }
            }
          }
        }

        if (isWorkersLoading || isLocked) {
          // Drawn inside the Box after the list, so it overlays the list while workers load and
          // stands alone when the screen is locked.
          FullScreenLoadingIndicator()
        }
      }
    }
    else {
      // Показываем сведения об ошибке
      PrimaryTextError(
        "Не удалось загрузить список врачей. Попробуйте повторить позднее",
        modifier = Modifier
          .fillMaxWidth()
          .wrapContentHeight(),
        align = TextAlign.Center
      )
    }

    // Shown under either the list or the error message.
    ListBottom()
  }

}
