/*
 * Renders a reception's questionnaire section in Compose. Questionnaires with no matching
 * completed form are listed as pending and open QuestionaryActivity with their link. Completed
 * forms are listed after them and can be opened in a results view or repeated. One activity-result
 * launcher serves both lists and calls onQuestionaryComplete each time the activity returns. The
 * isLoading flag, together with a remembered three-state isLoaded, decides whether nothing, an
 * error, shimmer placeholders or the lists are drawn.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionaryActivity
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionaryResultsView
import ru.jalnezo.simedpatientcommon.ui.ErrorMessage
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Placeholder row shown in place of a questionnaire during a reload: 32 dp high, full width and
 * clipped to the button corner radius.
 */
@Composable
private fun QuestionaryItemSkeleton() {
    Box(
        modifier = Modifier
            .height(32.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
            .shimmerEffect()
    )
}

@Composable
fun ReceptionQuestionnairesInfo(
    isLoading: Boolean,
    questionnaires: List<Questionary>,
    completedForms: List<CompletedFormInfo>,
    errorMessage: String? = null,
    onQuestionaryComplete: () -> Unit,
) {
    var selectedForm by remember { mutableStateOf<CompletedFormInfo?>(null) }
    // null means no loading has been seen yet, false means the first load is running, and true
    // means a load has finished after starting. The section stays hidden during the first load but
    // shows skeletons on later reloads.
    var isLoaded by remember { mutableStateOf<Boolean?>(null) }

    // Example: isLoading true on the first run sets isLoaded to false, and turning false then sets
    // it to true. A later true keeps it true, because only null is promoted to false. If isLoading
    // starts out false, isLoaded stays null until a load begins.
    LaunchedEffect(isLoading) {
        if (isLoading && isLoaded == null) isLoaded = false
        if (!isLoading && isLoaded != null) isLoaded = true
    }

    // A questionnaire is pending when no completed form carries its id; the list is recomputed
    // only when either list instance changes.
    val pendingQuestionnaires = remember(questionnaires, completedForms) {
        questionnaires.filter { q ->
            completedForms.none { it.questionaryId == q.id }
        }
    }

    // The results view is drawn while a completed form is selected, and dismissing it clears the
    // selection.
    selectedForm?.let { form ->
        QuestionaryResultsView(
            guid = form.guid,
            onDismiss = { selectedForm = null },
        )
    }

    // The input is the form link, passed as the FORM_URL extra. parseResult ignores the result
    // code, so the callback fires on every return from the activity, including when the user backs
    // out.
    val contract = object : ActivityResultContract<String, Unit>() {
        override fun createIntent(context: Context, input: String): Intent {
            val intent = Intent(context, QuestionaryActivity::class.java).apply {
                putExtra(QuestionaryActivity.FORM_URL, input)
            }
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?) {
        }
    }
    val launcher = rememberLauncherForActivityResult(
        contract = contract,
        onResult = { _ ->
            onQuestionaryComplete()
        }
    )

    when {
        // Checked first, so during the first load nothing is rendered: no error and no skeletons.
        isLoading && isLoaded != true -> {
        }

        errorMessage != null -> {
            ErrorMessage("Не удалось загрузить список анкет. Ошибка: $errorMessage")
        }

        // An empty questionnaire list after loading renders nothing.
        questionnaires.isEmpty() && !isLoading -> {
        }

        else -> {
            Text(stringResource(R.string.questionnaires_info))
            // Items are spaced apart only while the skeletons are shown.
            Column(
                verticalArrangement = if (isLoading) Arrangement.spacedBy(
                    dimensionResource(id = R.dimen.default_padding)
                ) else Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (isLoading) {
                    repeat(3) {
                        QuestionaryItemSkeleton()
                    }
                } else {
                    pendingQuestionnaires.forEach { questionaryItem ->
                        ReceptionQuestionaryItem(
                            item = questionaryItem,
                            onClick = { launcher.launch(questionaryItem.link) })
                    }


                    // Completed forms follow the pending ones. The matching questionary is null
                    // when its id is not in questionnaires; repeating a form launches its
                    // questionary's link.
                    completedForms.forEach { form ->
                        val matchingQuestionary = questionnaires.find { it.id == form.questionaryId }
                        ReceptionCompleteQuestionaryItem(
                            questionary = matchingQuestionary,
                            info = form,
                            onRepeat = { q -> launcher.launch(q.link) },
                            onClick = { selectedForm = it }
                        )
                    }
                }
            }
        }
    }
}
