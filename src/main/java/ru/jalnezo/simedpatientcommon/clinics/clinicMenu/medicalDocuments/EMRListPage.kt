/*
 * Shows the patient's visit records from the activity-scoped EMRViewModel as collapsible year
 * sections, or else a loading indicator, an error or a placeholder. Because the view model belongs
 * to the activity, the records, the in-flight request set and a preset record id written elsewhere
 * are all visible here. While isSearching is true, EMRSearchPage replaces the list, and back
 * returns to the list. Each item receives false as its second argument while that record's extract
 * request is in flight.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.rememberCollapsibleColumnState

/**
 * The patient's past visits grouped by year (newest year opened), each with its documents or the
 * "Запросить выписку" button; the search icon opens EMRSearchPage.
 */
@Composable
fun EMRListPage(onOpenRecord: (String) -> Unit, onRequestMedicalData: (String) -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    val emrViewModel: EMRViewModel = viewModel(activity)
    val isLoading by emrViewModel.isLoading.collectAsState()
    val emrRecords by emrViewModel.emrRecords.collectAsState()
    val emrRecordsError by emrViewModel.emrRecordsError.collectAsState()
    val medicalDocsRequestedIds by emrViewModel.medicalDocsRequestedIds.collectAsState()
    val initialItemId by emrViewModel.initialItemId.collectAsState()
    var isSearching by rememberSaveable { mutableStateOf(false) }

    // A record preset by a notification is opened once.
    LaunchedEffect(initialItemId) {
        // The id is cleared before opening, so recomposition sees null and the record is opened
        // only once.
        initialItemId?.let { emrViewModel.setInitialItemId(null); onOpenRecord(it) }
    }

    if (isSearching) {
        BackHandler { isSearching = false }
        EMRSearchPage(onRequestMedicalData, { onOpenRecord(it.internetEntryGUID) }, { isSearching = false })
        return
    }

    val byYear = remember(emrRecords) { emrRecords.orEmpty().groupBy { it.year } }
    val sections = remember(byYear) {
        // The digit width of the largest year's record count; for example, counts 3 and 12 give 2.
        // It is 1 when there are no records.
        val digits = byYear.values.maxOfOrNull { it.size.toString().length } ?: 1
        byYear.map { (year, records) -> YearHeaderData(year, records.size, digits) }
    }
    val state = rememberCollapsibleColumnState()
    LaunchedEffect(sections) {
        // Expands the first year group, in the order the records arrived, only if no section is
        // open yet, so later reloads keep the sections the user opened.
        if (state.expandedKeys.isEmpty()) sections.firstOrNull()?.let { state.expandedKeys.add(it.year) }
    }

    Page {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextH1("Медицинская карта", Modifier.weight(1f))
            IconButton(onClick = { isSearching = true }, content = `ComposableSingletons$EMRListPageKt`.searchIcon)
        }
        when {
            // The indicator shows only before any records exist; a reload that starts with records
            // keeps the list visible.
            isLoading && emrRecords == null -> FullScreenLoadingIndicator()
            // An error outranks the empty placeholder and also hides records that were already
            // loaded.
            emrRecordsError != null -> PrimaryTextError(emrRecordsError!!, Modifier.fillMaxSize().pagePadding().wrapContentSize())
            emrRecords.isNullOrEmpty() -> PlaceholderText("Посещений пока нет", Modifier.fillMaxSize().wrapContentSize())
            else -> CollapsibleLazyColumn(
                sections, byYear, { it.year }, `ComposableSingletons$EMRListPageKt`.yearSectionHeader, state = state
            ) { record, _, _ ->
                EMRListItem(
                    record, !medicalDocsRequestedIds.contains(record.internetEntryGUID), onRequestMedicalData,
                    { onOpenRecord(it.internetEntryGUID) }
                )
            }
        }
    }
}
