package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.ui.CollapsibleColumnState
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

/**
 * Прокрутка к целевому элементу записи при открытии экрана
 * Определяет тип записи (ожидание/подтверждена/история),
 * переключает вкладку при необходимости и прокручивает список к элементу.
 * При openInitialItem переходит в подробности записи
 */
suspend fun scrollToInitialItem(
    tabs: List<TabHeaderInfo>,
    listState: CollapsibleColumnState,
    historyRecords: SnapshotStateMap<Int, List<ReceptionRecord>>,
    currentRecords: List<ReceptionRecord>?,
    navigateToRecord: (String, ReceptionRecordType) -> Unit,
    recordsModel: ReceptionRecordsViewModel,
    userRecordsState: State<UserRecords?>,
    isReadyState: MutableState<Boolean>,
    initialItemIdState: State<String?>,
    currentTabState: MutableIntState,
    historySectionsState: MutableState<List<YearHeaderData>>,
    openInitialItemState: State<Boolean>,
) {
    val userRecords = userRecordsState.value

    // Выполняем только когда все записи загружены
    if (!isReadyState.value || initialItemIdState.value == null || userRecords == null) return

    // Ищем запись и определяем её тип и позицию
    var recordType = ReceptionRecordType.Waiting
    var itemIndex = -1
    var targetRecord: ReceptionRecord? = null

    // Сначала ищем в ожидании
    targetRecord = userRecords.waiting.find { it.internetEntryGUID == initialItemIdState.value }
    if (targetRecord != null) {
        itemIndex = userRecords.waiting.indexOfFirst { it.internetEntryGUID == initialItemIdState.value }
    }

    // Если не найдена в ожидании, ищем в подтвержденных
    if (itemIndex < 0) {
        // Search order is waiting, approved, history; a GUID in several lists resolves to the
        // first.
        recordType = ReceptionRecordType.Approved
        targetRecord = userRecords.approved.find { it.internetEntryGUID == initialItemIdState.value }
        if (targetRecord != null) {
            itemIndex = userRecords.approved.indexOfFirst { it.internetEntryGUID == initialItemIdState.value }
        }
    }

    // Если не найдена в подтвержденных, ищем в истории
    if (itemIndex < 0) {
        recordType = ReceptionRecordType.History
        targetRecord = userRecords.history.find { it.internetEntryGUID == initialItemIdState.value }
        if (targetRecord != null) {
            itemIndex = userRecords.history.indexOfFirst { it.internetEntryGUID == initialItemIdState.value }
        }
    }

    // Если запись не найдена
    if (targetRecord == null) {
        // Clears the id so the lookup is not repeated for an id absent from all three lists.
        recordsModel.setInitialItemId(null)
        return
    }

    // Проверяем, нужно ли переключить вкладку
    if (tabs[currentTabState.intValue].type != recordType) {
        // Returns after switching without clearing the initial item id, so the id stays set and a
        // later call on the new tab can finish scrolling.
        currentTabState.intValue = tabs.indexOfFirst { it.type == recordType }
        return
    }

    // Прокручиваем к записи
    if (recordType == ReceptionRecordType.History) {
        // Для истории - разворачиваем год и прокручиваем
        listState.expandedKeys.clear()
        // Only the target year stays expanded, so each earlier year section is one list item; the
        // index below relies on this.
        listState.expandedKeys.add(targetRecord.year)

        // Находим позицию года в списке секций
        val yearSectionIndex = historySectionsState.value.indexOfFirst { it.year == targetRecord.year }

        // Получаем индекс записи в списке истории
        val recordIndexInYear = historyRecords[targetRecord.year]?.indexOfFirst { it.internetEntryGUID == initialItemIdState.value } ?: -1

        // Example: year at section 2, record at index 3 within it, gives item 2 + 1 + 3 = 6.
        if (yearSectionIndex >= 0 && recordIndexInYear >= 0) {
            // +1 учитывает заголовок секции
            listState.listState.animateScrollToItem(yearSectionIndex + 1 + recordIndexInYear)
        }
    } else {
        // Uses the shown list, not the userRecords index; if the record is absent there, scrolling
        // is skipped but navigation still runs.
        val index = currentRecords?.indexOfFirst { it.internetEntryGUID == targetRecord.internetEntryGUID } ?: -1
        if (index >= 0) {
            listState.listState.animateScrollToItem(index)
        }
    }

    // Если нужно открыть подробную информацию
    if (openInitialItemState.value) {
        // Runs only after animateScrollToItem has returned.
        navigateToRecord(targetRecord.internetEntryGUID, recordType)
    }

    // Сбрасываем initialItemId
    recordsModel.setInitialItemId(null)
}
