/*
 * Shows a search screen over the electronic medical records loaded by an activity-scoped
 * EMRViewModel: a back button and search field sit on top, with a loading indicator, an error, the
 * matching records or a placeholder below. The typed term is matched against the records inside a
 * LaunchedEffect keyed on both the term and the record list, so the results update when either
 * changes. A three-value searchState (Done, Init, Searching) decides whether the field shows a
 * spinner or a clear button. Typing a long enough term moves Done to Init, a delayed effect turns
 * Init into Searching after 300 ms, and finishing the filter sets Done again. Navigation and
 * medical-data requests leave the page only through the callbacks; the view model's state is only
 * read here.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
internal fun EMRSearchPage(
    onRequestMedicalData: (String) -> Unit,
    onNavigateToRecord: (ReceptionRecord) -> Unit,
    onNavigateBack: () -> Unit
) {
    // The activity becomes the view model store owner below, so this cast requires the page to be
    // hosted inside a ComponentActivity.
    val rootActivity = LocalActivity.current as ComponentActivity

    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // remember keeps one FocusRequester across recompositions, so the field's modifier, the
    // startup effect and the clear button all target the same instance.
    val focusRequester = remember {
        FocusRequester()
    }

    // Because it is scoped to the activity rather than to this screen, the page gets the same
    // EMRViewModel instance, with records already loaded, that other screens in that activity use.
    val emrViewModel = viewModel<EMRViewModel>(
        viewModelStoreOwner = rootActivity
    )

    // Each flow is collected as Compose state, so any change to loading, records, error or
    // requested ids recomposes the page.
    val isLoading by emrViewModel.isLoading.collectAsState()
    val emrRecords by emrViewModel.emrRecords.collectAsState()
    val emrRecordsError by emrViewModel.emrRecordsError.collectAsState()
    val medicalDocsRequestedIds by emrViewModel.medicalDocsRequestedIds.collectAsState()

    // Only the term survives configuration changes; searchState and filteredRecords start over,
    // and the filter effect then rebuilds the list from the restored term.
    var filterTerm by rememberSaveable { mutableStateOf("") }

    var searchState by remember { mutableStateOf(SearchState.Done) }

    // null (records not yet available) and an empty list are treated the same way below and both
    // lead to the placeholder.
    var filteredRecords by remember { mutableStateOf<List<ReceptionRecord>?>(null) }

    // Keyed on Unit, so it runs once when the page enters composition; a restored non-empty term
    // leaves focus where it is.
    LaunchedEffect(Unit) {
        if (filterTerm.isEmpty())
            focusRequester.requestFocus()
    }

    // Terms shorter than three characters give an empty list rather than every record. A record
    // matches if the doctor name, the worker name or any medical data title contains the term,
    // ignoring case. For example, "ива" matches a doctorName of "Иванов", while "ив" matches
    // nothing. If emrRecords is null, the result is null.
    LaunchedEffect(filterTerm, emrRecords) {
        filteredRecords = if (filterTerm.length < 3)
            listOf()
        else emrRecords?.filter { emrRecord ->
            emrRecord.doctorName.contains(filterTerm, true) ||
                    emrRecord.workerName.contains(filterTerm, true) ||
                    emrRecord.medicalData?.firstOrNull { medicalData ->
                        medicalData.title.contains(filterTerm, true)
                    } != null
        }
        // Setting Done changes the key of the delay effect, which cancels any pending 300 ms
        // timer, so a spinner never appears for filtering that finishes quickly.
        searchState = SearchState.Done
    }

    // Show the progress indicator only if filtering hasn't finished within 300 ms
    LaunchedEffect(searchState) {
        // Only Init starts the timer. Done and Searching do nothing, and a change to another state
        // before the delay ends cancels the timer.
        if (searchState == SearchState.Init) {
            delay(300)
            searchState = SearchState.Searching
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .padding(
                    start = 10.dp,
                    end = dimensionResource(R.dimen.page_horizontal_padding)
                ),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateBack,
            ) {
                Icon(
                    contentDescription = "",
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack
                )
            }
            // searchState moves to Init only from Done, so typing more while a search is pending
            // does not restart the timer. The clear button empties the term, which drops it under
            // three characters so the filter effect empties the list, and then focuses the field
            // again for new input.
            TextEdit(
                value = filterTerm,
                onValueChange = { value ->
                    filterTerm = value
                    if (value.length >= 3 && searchState == SearchState.Done)
                        searchState = SearchState.Init
                },
                modifier = Modifier
                    .focusRequester(focusRequester),
                placeholder = {
                    Text(stringResource(R.string.emr_search_hint))
                },
                trailingIcon = {
                    if (searchState == SearchState.Searching)
                        LoadingIndicator(
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(16.dp)
                                .align(Alignment.CenterVertically)
                        )
                    else
                        IconButton(
                            onClick = {
                                filterTerm = ""
                                focusRequester.requestFocus()
                            },
                            modifier = Modifier
                                .size(24.dp)
                        ) {
                            Icon(
                                contentDescription = "",
                                imageVector = Icons.Default.Close
                            )
                        }
                },
                contentPadding = PaddingValues(
                    10.dp
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        softwareKeyboardController?.hide()
                    }
                )
            )
        }

        Spacer(
            modifier = Modifier
                .height(15.dp)
        )

        // Loading takes priority over an error, and an error over results; a null or empty error
        // message falls through to the result list.
        if (isLoading)
            FullScreenLoadingIndicator()
        else if (!emrRecordsError.isNullOrEmpty())
            PrimaryTextError(
                text = emrRecordsError ?: "Неизвестная ошибка",
                modifier = Modifier
                    .fillMaxSize()
                    .pagePadding()
                    .wrapContentSize()
            )
        else {
            // The placeholder covers null results, empty matches and terms shorter than three
            // characters.
            if (!filteredRecords.isNullOrEmpty())
                filteredRecords?.let { records ->
                    LazyColumn(
                        contentPadding = PaddingValues(
                            bottom = 15.dp
                        )
                    ) {
                        // Keys use internetEntryGUID so that item state follows its record when
                        // the filtered list changes; these GUIDs must be unique within the list,
                        // because LazyColumn rejects duplicate keys.
                        items(
                            items = records,
                            key = { record ->
                                record.internetEntryGUID
                            }
                        ) { emrRecord ->
                            Divider(
                                modifier = Modifier
                                    .pagePadding()
                            )

                            // enabled becomes false once the record's GUID is in the view model's
                            // requested ids, and the current term is passed on as highlight.
                            EMRListItem(
                                record = emrRecord,
                                enabled = !medicalDocsRequestedIds.contains(
                                    emrRecord.internetEntryGUID
                                ),
                                onRequestMedicalData = onRequestMedicalData,
                                onClick = onNavigateToRecord,
                                highlight = filterTerm
                            )
                        }
                    }
                }
            else
                PlaceholderText(
                    text = "Записи не найдены",
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentSize()
                )
        }
    }
}
