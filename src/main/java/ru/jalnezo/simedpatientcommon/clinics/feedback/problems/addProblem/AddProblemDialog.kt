/*
 * Shows a modal dialog where the user picks a problem category, types a title and an optional
 * description, and submits a new problem through AddProblemViewModel. That view model supplies the
 * category list, a submission status and the created problem id as observed state. It starts
 * loading categories when the dialog enters composition and is reset when the dialog leaves. The
 * active user from UserDataViewModel provides the patient id passed to createProblem. Status
 * changes decide the outcome: Success and PartialSuccess report the id through onSuccess, while
 * Error shows a toast and keeps the dialog open.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun AddProblemDialog(
    onDismiss: () -> Unit,
    onSuccess: (Long) -> Unit,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Both view models are scoped to the hosting activity, so the context must be a
    // ComponentActivity or these casts throw. Because the model outlives this dialog and is shared
    // with any other activity-scoped caller, leftover status and id would carry over between
    // openings without the reset in onDispose.
    val model = viewModel<AddProblemViewModel>(context as ComponentActivity)
    val userModel = viewModel<UserDataViewModel>(context as ViewModelStoreOwner)
    val categories by model.categories.collectAsState()
    val status by model.status.collectAsState()
    val problemId by model.problemId.collectAsState()
    val activeUser by userModel.activeUser.collectAsState()

    // These are plain remembered values, so every field starts empty again each time the dialog
    // re-enters composition.
    var categoryDropDownMenuExpanded by remember { mutableStateOf(false) }
    var category: ProblemCategory? by remember { mutableStateOf(null) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // Set only by a blank-title submit and cleared by the next edit to the title.
    var titleError by remember { mutableStateOf(false) }

    val isLoading = status == AddProblemStatus.Loading
    // A title of only whitespace, such as "  ", counts as blank and only flags the field. If no
    // category is selected, or no active user is present, the click does nothing and shows no
    // message. The description may be empty.
    val onCreate = {
        if (title.isBlank()) {
            titleError = true
        } else {
            category?.let { category ->
                activeUser?.let { user ->
                    model.createProblem(user.PatientId, category, title, description)
                }
            }
        }
    }

    // Keyed on Unit, so categories load once per appearance of the dialog rather than on every
    // recomposition. Disposal hides the keyboard and clears the shared model state.
    DisposableEffect(Unit) {
        model.loadFeedbackCategories()
        onDispose {
            keyboardController?.hide()
            model.reset()
        }
    }

    // Preselect the first category once the list is loaded
    LaunchedEffect(categories) {
        // A null list means categories are still loading. An empty list leaves category null, so
        // onCreate silently does nothing. Each new emission of the list replaces any category the
        // user had already chosen with the first entry.
        if (!categories.isNullOrEmpty()) {
            category = categories!![0]
        }
    }

    // Runs only when status changes value, so a retry after Error must pass through another
    // status, such as Loading, before Error can show the toast again. The non-null assertions
    // assume the model sets problemId before it reports either success status; otherwise they
    // throw.
    LaunchedEffect(status) {
        when (status) {
            AddProblemStatus.Success -> onSuccess(problemId!!)
            AddProblemStatus.PartialSuccess -> {
                Toast.makeText(context, "Не удалось отправить описание проблемы. Вы можете добавить его в диалоге.", Toast.LENGTH_SHORT).show()
                onSuccess(problemId!!)
            }
            AddProblemStatus.Error -> Toast.makeText(context, "Не удалось отправить обращение. Повторите поытку позднее", Toast.LENGTH_SHORT).show()
            else -> {}
        }
    }

    // Turning off the platform default width lets the Card's fillMaxWidth and page padding set the
    // dialog width instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Card(
            shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimensionResource(id = R.dimen.page_horizontal_padding)),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(id = R.color.colorWhite),
            ),
        ) {
            Text(
                "Создание нового обращения",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 15.dp, end = 15.dp, top = 15.dp),
            )
            // The Box gives the loading overlay below a parent whose size is set by the scrolling
            // column, so matchParentSize covers the whole form.
            Box {
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    modifier = Modifier
                        .padding(15.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text("Если у вас возникли вопросы или проблемы при работе с приложением вы можете связаться с нами.")
                    // Expansion toggles only when categories is non-empty, so the menu cannot open
                    // while the list is loading or empty.
                    ExposedDropdownMenuBox(
                        expanded = categoryDropDownMenuExpanded,
                        onExpandedChange = {
                            if (!categories.isNullOrEmpty()) {
                                categoryDropDownMenuExpanded = !categoryDropDownMenuExpanded
                            }
                        },
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .height(32.dp),
                    ) {
                        // The anchor is read-only and ignores edits. It shows the selected
                        // category's name, or the placeholder when none is selected.
                        TextEdit(
                            category?.name ?: "",
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth(),
                            readOnly = true,
                            placeholder = {
                                PrimaryText("Категория обращения")
                            },
                            trailingIcon = {
                                if (categories == null) {
                                    // A null categories value is the loading state, so a spinner
                                    // replaces the arrow until the list arrives.
                                    LoadingIndicator()
                                } else {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryDropDownMenuExpanded)
                                }
                            },
                        )
                        // A null list is passed on as an empty list, so the modifier always
                        // receives a list.
                        ExposedDropdownMenu(
                            expanded = categoryDropDownMenuExpanded,
                            onDismissRequest = { categoryDropDownMenuExpanded = false },
                            modifier = Modifier.cropDropdown(
                                categories ?: listOf<ProblemCategory>(),
                            )
                        ) {
                            // Choosing an item both closes the menu and replaces the selection;
                            // nothing else changes the category after preselection.
                            categories?.forEach { item ->
                                DropdownMenuItem(
                                    text = { PrimaryText(item.name, weight = FontWeight.Normal) },
                                    onClick = {
                                        categoryDropDownMenuExpanded = false
                                        category = item
                                    },
                                    modifier = Modifier
                                        .background(Color.White),
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    PrimaryBoldText("Опишите кратко ваш вопрос")
                    // Every keystroke clears the error highlight, so the field turns red again
                    // only on the next blank submit.
                    TextEdit(
                        title,
                        onValueChange = {
                            title = it
                            titleError = false
                        },
                        modifier = Modifier.height(60.dp),
                        singleLine = false,
                        isError = titleError,
                        placeholder = {
                            PrimaryText("Тема")
                        },
                    )
                    PrimaryBoldText("Развернутое описание проблемы")
                    // The description has no validation and is passed to createProblem exactly as
                    // typed.
                    TextEdit(
                        description,
                        onValueChange = { description = it },
                        modifier = Modifier.height(200.dp),
                        singleLine = false,
                        placeholder = {
                            PrimaryText("Описание")
                        },
                    )
                    Spacer(modifier = Modifier.height(30.dp))
                    // Enabled once categories has loaded, even if the list is empty, and disabled
                    // while a submission is loading. With an empty list the click is a silent
                    // no-op.
                    PrimaryButton(
                        "Создать",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading && categories != null,
                        onClick = { onCreate() },
                    )
                }
                // While loading, a half-transparent white layer with a spinner is drawn over the
                // form. Disabling the button is what prevents a second submission.
                if (isLoading) Column(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.White.copy(alpha = 0.5f)),
                    verticalArrangement = Arrangement.Center,
                ) {
                    LoadingIndicator(
                        Modifier
                            .width(40.dp)
                            .padding(bottom = 64.dp)
                            .align(Alignment.CenterHorizontally)
                    )
                }
            }
        }
    }
}
