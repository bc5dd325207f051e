/*
 * Shows the questionnaires screen as two collapsible sections, available forms and completed
 * forms, built from the questionnaires view model's state flows. Loading runs for the active user
 * taken from the shared user data view model, both when that user changes and on later resumes.
 * The resulting lists are wrapped as list items keyed by section id and passed to the collapsible
 * column. Tapping an available item opens a separate activity with the form link. Tapping a
 * completed item stores it in local state, which shows the results view until its close callback
 * clears it.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.rememberCollapsibleColumnState

@Composable
fun QuestionnairesPage() {
    // The cast throws if the page is not hosted in a ComponentActivity, so this composable must
    // live inside one.
    val context = LocalActivity.current as ComponentActivity
    // Both view models are requested with the activity as owner, so they are shared with other
    // composables of the same activity rather than scoped to this page.
    val userDataViewModel = viewModel<UserDataViewModel>(context)
    val viewModel = viewModel<QuestionnairesViewModel>(context)

    // A non-null value makes the results view appear below; its close callback resets it to null.
    var selectedCompletedForm by remember { mutableStateOf<CompletedFormInfo?>(null) }
    // Lets the resume handler skip the first ON_RESUME it receives.
    var hasResumedOnce by remember { mutableStateOf(false) }

    // The order of this list is the order in which sections are displayed.
    val sections = remember {
        listOf(
            QuestionnairesContentType.Available,
            QuestionnairesContentType.Completed
        )
    }

    val activeUser = userDataViewModel.activeUser.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val availableList = viewModel.questionaryList.collectAsState()
    val completedList = viewModel.completedList.collectAsState()

    // The "completed" section is hidden while there are no completed forms
    val sectionsVisible = remember(completedList.value) {
        if (completedList.value.isEmpty())
            // Filtering is by id, so with an empty completed list only the Available section
            // remains visible.
            sections.filter { it.id != QuestionnairesContentType.Completed.id }
        else
            sections
    }

    // Maps each visible section id to its wrapped items; takeIf yields null for a hidden section
    // and listOfNotNull drops it, so an empty completed list leaves a map with just the Available
    // key.
    val listContentMap = remember(availableList.value, completedList.value, sectionsVisible) {
        listOfNotNull(
            (QuestionnairesContentType.Available.id
                    to availableList.value.map { QuestionaryListItem.Available(it) }).takeIf { sectionsVisible.contains(
                QuestionnairesContentType.Available) },
            (QuestionnairesContentType.Completed.id
                    to completedList.value.map { QuestionaryListItem.Completed(it) }).takeIf { sectionsVisible.contains(
                QuestionnairesContentType.Completed) }
        )
            .toMap()
    }

    val listState = rememberCollapsibleColumnState()

    // Keyed on the user, so switching users reloads the lists; while the user is null nothing is
    // loaded.
    LaunchedEffect(activeUser.value) {
        activeUser.value?.let { viewModel.loadQuestionaryList(it) }
    }

    // Resets expansion whenever the visible set changes, so every visible section is expanded,
    // including Completed when it first appears.
    LaunchedEffect(sectionsVisible) {
        listState.expandedKeys.clear()
        listState.expandedKeys.addAll(sectionsVisible.map { it.id })
    }

    // Reload on every resume except the first one, which is covered by the effect above
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (hasResumedOnce) {
            activeUser.value?.let { viewModel.loadQuestionaryList(it) }
        } else {
            hasResumedOnce = true
        }
    }

    // The results view is composed in addition to the column below, not instead of it.
    if (selectedCompletedForm != null) {
        // The non-null assertion relies on the check just above, since the delegated state is read
        // again here.
        QuestionaryResultsView(selectedCompletedForm!!.guid) {
            selectedCompletedForm = null
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader("Анкеты")

        Box(
            modifier = Modifier.padding(top = dimensionResource(R.dimen.default_padding)),
            contentAlignment = Alignment.TopStart
        ) {
            CollapsibleLazyColumn(
                sections = sectionsVisible,
                sectionContent = listContentMap,
                sectionKey = { it.id },
                header = { section -> Text(section.text) },
                state = listState
            ) { item, index, _ ->
                val contentModifier = Modifier
                    .padding(horizontal = dimensionResource(R.dimen.default_padding))
                    .padding(top = if (index == 0) dimensionResource(R.dimen.default_padding) else 0.dp)

                // with(item) plus the when smart cast lets each branch read the subtype's value
                // directly.
                with(item) {
                    when (this) {
                        is QuestionaryListItem.Available -> {
                            // Passes the first completed form whose questionaryId matches this
                            // form's id, or null if none matches, so the item can reflect an
                            // earlier submission.
                            QuestionaryItem(
                                contentModifier,
                                value,
                                completedList.value.find { it.questionaryId == value.id },
                                remember(context) {
                                    { q, _ ->
                                        if (q != null) {
                                            // Any exception from building or starting the intent,
                                            // such as no activity to handle it, is turned into a
                                            // toast instead of a crash.
                                            try {
                                                val intent =
                                                    Intent(context, QuestionaryActivity::class.java)
                                                intent.putExtra(
                                                    QuestionaryActivity.FORM_URL,
                                                    q.link
                                                )
                                                context.startActivity(intent)
                                            } catch (e: Exception) {
                                                // The toast is posted through runOnUiThread, so it
                                                // is shown on the main thread.
                                                context.runOnUiThread {
                                                    Toast.makeText(
                                                        context,
                                                        "Не удалось открыть форму",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                            }
                                        }
                                    }
                                },
                                false
                            )
                        }

                        is QuestionaryListItem.Completed -> {
                            // Completed items pass null for the available form and true as the
                            // last flag, the mirror of the available branch; the callback ignores
                            // the first argument.
                            QuestionaryItem(
                                contentModifier, null, value,
                                remember {
                                    { _, item -> selectedCompletedForm = item }
                                },
                                true
                            )
                        }
                    }
                }
            }

            // The indicator is drawn in the same Box after the column, so it covers the list while
            // loading is in progress.
            if (isLoading.value) {
                FullScreenLoadingIndicator()
            }
        }
    }
}
