/*
 * Shows the patient's feedback problems as a list, with a button that opens AddProblemDialog and
 * moves to the new problem once it succeeds. ProblemsList reads the active user from
 * UserDataViewModel and reads categories, problems, loading and error flows from
 * ProblemsListViewModel, both scoped to the activity. Categories load once when the screen enters
 * composition. Problems load whenever the active user becomes non-null or changes, and again on
 * each resume after that first load. Each row is a ProblemItem that looks up its category name by
 * id among the loaded categories.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemDialog
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun ProblemItem(
    problem: ShortProblemInfo,
    categories: List<ProblemCategory>,
    onClick: (Long) -> Unit
) {
    // Keyed on both problem and categories, so the lookup reruns when categories arrive. It yields
    // null when no category id matches, which shows as "Без категории".
    val category = remember(problem, categories) { categories.find { problem.categoryId == it.id } }
    Column(modifier = Modifier.clickable { onClick(problem.problemId) }.pagePadding(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp))
    {
        Row {
            // This is the only weighted child in the Row, so the title takes the width left after
            // the state row is measured.
            Text(text = problem.message.ifEmpty { "Без названия" },
                modifier = Modifier.weight(0.9f),
                color = colorResource(R.color.colorBlackText), fontSize = 19.sp)
            Row(modifier = Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dot appears only for problems with unread messages, placed before the state
                // name.
                if (problem.hasUnread) {
                    Image(painter = painterResource(R.drawable.ic_dot), contentDescription = null, modifier = Modifier.padding(start = 5.dp))
                }
                Text(text = problem.state.stateName, modifier = Modifier.padding(start = 5.dp), color = colorResource(id = R.color.colorTextThird),
                    fontSize = 12.sp)
            }
        }
        Text(text = category?.name ?: "Без категории", color = colorResource(R.color.colorBlackText), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // A messagesCount of 0 shows "Нет комментариев", while 3 shows "Комментариев: 3".
        Text(text = if (problem.messagesCount == 0) "Нет комментариев" else "Комментариев: ${problem.messagesCount}", color = colorResource(id = R.color.colorTextThird),
            fontSize = 12.sp)
    }
}

@Composable
fun ProblemsList(
    navigateToProblem: (Long) -> Unit,
) {
    // The cast throws unless the screen is hosted in a ComponentActivity. Both view models below
    // are scoped to that activity, so their state survives leaving and re-entering this screen.
    val activity = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val userdataModel = viewModel<UserDataViewModel>(activity)
    val model = viewModel<ProblemsListViewModel>(activity)

    val user by userdataModel.activeUser.collectAsState()
    val categories by model.categories.collectAsState()
    val isCategoriesLoading by model.isCategoriesLoading.collectAsState()
    val categoriesError by model.categoriesError.collectAsState()
    val problems by model.problems.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()

    // isInitialized gates resume reloads, and isUserSwitched starts true so the very first load
    // gets the full-screen indicator.
    var isInitialized by remember {mutableStateOf(false)}
    var isUserSwitched by remember {mutableStateOf(true)}
    var showAddDialog by remember {mutableStateOf(false)}

    // Keyed on Unit, so this runs once each time ProblemsList enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.loadCategories()
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // This uses the user value from the latest composition, and a null user skips the reload.
        user?.let {
            if (isInitialized) { //перезагрузка только после первоначальной загрузки
                model.loadProblems(it.PatientId)
            }
        }
    }

    // Reruns whenever the active user changes. While user is null nothing loads and isInitialized
    // stays false, which also keeps resume reloads off.
    LaunchedEffect(user) { //переинициализация при смене пользователя и первоначальная загрузка
        user?.let {
            model.loadProblems(it.PatientId)
            isInitialized = true
            // Setting this again on a user change brings the full-screen indicator back for the
            // new user's load.
            isUserSwitched = true
        }

    }

    // Rekeyed on isLoading and isInitialized, this clears isUserSwitched once a load reads as
    // finished after initialization. Later resume reloads therefore refresh the list without
    // covering it.
    LaunchedEffect(isLoading, isInitialized) {
        if (!isLoading && isUserSwitched && isInitialized) {
            isUserSwitched = false
        }
    }

    if (showAddDialog) {
        // The lambda's argument is the id of the created problem, which is passed on to
        // navigateToProblem.
        AddProblemDialog(
            onDismiss = { showAddDialog = false },
            onSuccess = {
                showAddDialog = false
                activity.currentFocus?.let { view ->
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                        view.windowToken,
                        0
                    )
                }
                scope.launch {
                    navigateToProblem(it)
                }
            }
        )
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PageHeader("Мои обращения",
            values = PageHeaderDefaultPaddings(bottom = 10.dp))


        PrimaryButton(text = "Создать обращение", modifier = Modifier.fillMaxWidth().pagePadding(top = 5.dp)) {
            showAddDialog = true
        }
        ListBorder()
        Box(modifier = Modifier.fillMaxSize()) {
            // A non-empty error from either the problems flow or the categories flow replaces the
            // whole list with one message.
            if (error.isNullOrEmpty() && categoriesError.isNullOrEmpty()) {
                // Nothing is listed while categories are loading, since each item looks up its
                // category name.
                if (categories.isNotEmpty() || !isCategoriesLoading) {
                    // The placeholder appears only when no load is running, so an empty list
                    // during loading shows nothing instead of "Нет обращений".
                    if (problems.isEmpty() && !isLoading) {
                        PlaceholderText(text = "Нет обращений", modifier = Modifier.fillMaxSize().wrapContentSize())
                    } else {
                        LazyColumn {
                            items(problems) {
                                // The divider is drawn above each item, including the first,
                                // separating it from ListBorder.
                                HorizontalDivider()
                                ProblemItem(problem = it, categories = categories, onClick = { navigateToProblem(it) })
                            }
                        }
                    }
                }
            } else {
                PrimaryTextError(
                    text = "Не удалось загрузить обращения. Проверьте подключение к интернету.",
                    modifier = Modifier.fillMaxSize().wrapContentSize().pagePadding(),
                    align = TextAlign.Center
                )
            }

            // Because it is drawn last in the Box, the indicator overlays the list or error. It
            // shows only while isUserSwitched is true, so resume reloads never trigger it.
            if ((isLoading || isCategoriesLoading) && isUserSwitched) {
                FullScreenLoadingIndicator()
            }
        }
    }
}
