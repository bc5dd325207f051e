/*
 * Shows a modal bottom sheet summarizing one reception record, with a details button and, when the
 * clinic's questionnaire setting is on and the record has questionnaires to fill, a questionnaire
 * link. The setting is read once, and a LaunchedEffect re-checks for questionnaires whenever the
 * setting, the active user or the record changes, passing the result to ReceptionRecordBasicInfo.
 * Both view models are scoped to the activity, so this sheet gets the same instances as other
 * activity-scoped callers. Each exit first suspends on hiding the sheet, then calls onDismiss, and
 * on a button click also onNavigateToRecord.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordBasicInfo
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionnairesViewModel
import ru.jalnezo.simedpatientcommon.ui.BottomSheetPadding
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Must be composed inside a ComponentActivity: LocalActivity is cast to it, and the cast throws
 * otherwise.
 */
@Composable
fun ReceptionRecordBottomSheet(
    record: ReceptionRecord,
    onDismiss: () -> Unit,
    onNavigateToRecord: (ReceptionRecord) -> Unit
) {
    // Получаем активити, вьюмодели:
    val activity = LocalActivity.current as ComponentActivity
    // Needed because sheetState.hide() suspends and the click callbacks are not coroutines.
    val scope = rememberCoroutineScope()
    // Получаем состояние шторки:
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    // Переменные для анкеты:
    val questionnairesViewModel = viewModel<QuestionnairesViewModel>(viewModelStoreOwner = activity)
    // Starts false, so the questionnaire link stays hidden until the check returns true.
    var hasQuestionary by remember { mutableStateOf(false) }
    val activeUser by userDataViewModel.activeUser.collectAsState()
    // Показывать анкету или нет:
    val showQuestionaries = remember {
        // remember has no keys, so the setting is read only on first composition and is not
        // re-read if record later changes.
        SettingsManager.getBooleanOption(
            activity,
            record.medorgId,
            SettingType.UseQuestionary,
            false
        )
    }
    // Обновляем данные по анкете:
    LaunchedEffect(showQuestionaries, activeUser, record) {
        if (showQuestionaries) {
            // Cleared before each new check so a result for a previous user or record is not shown
            // while the new one loads.
            hasQuestionary = false
            // Обновляем данные по анкете:
            val user = activeUser
            // With no active user the flag stays false.
            if (user != null) {
                hasQuestionary =
                    questionnairesViewModel.getReceptionHasQuestionnairesToFill(
                        user,
                        record.internetEntryGUID
                    )
            }
        }
    }

    // Шторка с информацией о записи:
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch {
                // hide() returns after the hide animation, so onDismiss runs only once the sheet
                // is hidden.
                sheetState.hide()
                onDismiss()
            }
        },
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {

        // Базовый элемент:
        ReceptionRecordBasicInfo(
            receptionType = record.recordType,
            record = record,
            showQuestionnaires = hasQuestionary,
            modifier = Modifier.pagePadding(bottom = 10.dp),
            onQuestionnaireClick = {
                scope.launch {
                    // Same order as the details button: hide, dismiss, then navigate to this
                    // record.
                    sheetState.hide()
                    onDismiss()
                    onNavigateToRecord(record)
                }
            }
        )

        // Кнопка "Подробнее"
        PrimaryButton(
            text = "Подробнее",
            modifier = Modifier
                .fillMaxWidth()
                .pagePadding(),
            onClick = {
                scope.launch {
                    sheetState.hide()
                    onDismiss()
                    onNavigateToRecord(record)
                }
            }
        )

        // Отступ внизу шторки
        BottomSheetPadding()
    }
}
