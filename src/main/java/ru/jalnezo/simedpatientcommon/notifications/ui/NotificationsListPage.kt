/*
 * Renders the notifications screen with a header that switches between normal viewing and a
 * multi-select mode, backed by a view model scoped to the activity. Notifications flow from the
 * view model's state flows into a local filtered list that hides ids recorded as deleted. That
 * filtered list drives the empty placeholder, the lazy list and the select-all checkbox. Selection
 * ids, deleted ids and the selected-mode state object are held here and passed to every
 * NotificationItem, which can change them. The bottom bar sends the selected ids to the view
 * model, then clears the selection and leaves selected mode, as back and cancel also do.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Takes only a navigation callback, which is handed unchanged to every row; all other inputs come
 * from composition locals and the shared view model.
 */
@Composable
fun NotificationsListPage(
    navigateToInfo: (NotificationApp) -> Unit
) {
    // The cast is a precondition: if the current activity is null or not a ComponentActivity, it
    // throws at runtime.
    val context = LocalActivity.current as ComponentActivity
    var hapticFeedback = LocalHapticFeedback.current

    // Using the activity as the store owner means any composable asking for NotificationsViewModel
    // with the same owner gets this same instance, so the list outlives navigation to a
    // notification and back.
    val notificationsViewModel = viewModel<NotificationsViewModel>(viewModelStoreOwner = context)
    val notifications by notificationsViewModel.notifications.collectAsState() // список с уведомлениями
    val isLoading by notificationsViewModel.isLoading.collectAsState()
    val error by notificationsViewModel.error.collectAsState()

    // The state object itself is kept, not only its value, so it can be passed to each
    // NotificationItem and both sides read and write one flag.
    val selectedModeState = remember { mutableStateOf(false) }
    var selectedMode by selectedModeState // выбрано выбрать несколько уведомлений или нет

    // A snapshot list, so adding or removing ids here or inside a row recomposes the checkbox and
    // the bottom buttons.
    val selectedNotificationsId = remember { mutableStateListOf<Int>() } // ID выбранных уведомлений

    // Ids hidden locally before the view model's list reflects the removal; it is also passed to
    // each row.
    val deletedNotificationsId = remember { mutableStateListOf<Int>() } // ID удаленных уведомлений

    // Seeded once from the first collected value; remember keeps it, so later emissions reach it
    // only through the effect below, one composition later.
    var filteredNotifications by remember { mutableStateOf(notifications)}   // список с видимыми (не удаленными) уведомлениями

    // для всплывающих сообщений Snackbar
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the deleted-id count, so the filter reruns when ids are added or removed but not
    // when one id replaces another at the same count. For example, ids 1, 2 and 3 with deleted [2]
    // give 1 and 3. An empty deleted list reuses notifications as is, without copying.
    LaunchedEffect(deletedNotificationsId.size, notifications) { // при удалении уведомления
        filteredNotifications = if (deletedNotificationsId.isEmpty()) {
            notifications
        }
        else {
            notifications.filter { notif ->
                notif.notificationId !in deletedNotificationsId
            }
        }
    }

    // кнопка назад - отмена перехода в режим выбора
    BackHandler(enabled = selectedMode) {
        // The handler only runs in selected mode, so in normal mode back goes to regular
        // navigation. The selection is cleared first so that re-entering selected mode starts
        // empty.
        selectedNotificationsId.clear()
        selectedMode = false
    }

    // The content padding the Scaffold supplies is applied to the column below, so content stays
    // clear of the snackbar host area.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) { data ->
            Snackbar(
                modifier = Modifier.border(1.dp, colorResource(R.color.colorBorder), shape = RoundedCornerShape(8.dp)),
                snackbarData = data,
                containerColor = colorResource(R.color.colorBackgroundPrimaryLight),
                contentColor = colorResource(R.color.colorPrimary)
            )
        } }
    ) {
        Column(modifier = Modifier.background(Color.White).padding(it)) {
            PageHeader(
                "Уведомления",
                values = PageHeaderDefaultPaddings(bottom = 5.dp),
            ) {
                // Turning off the minimum interactive size stops the icon button and checkbox from
                // being padded to the Material touch target, keeping the header row compact.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    // The slide offset lambdas receive the full width, so both the entering and
                    // leaving content move by a third of it, e.g. 120 px on a 360 px wide header.
                    AnimatedContent( // смена между режимами (выбора уведомлений или обычным режимом просмотра списка)
                        selectedMode,
                        transitionSpec = {
                            (slideInHorizontally { height -> height / 3} + fadeIn())
                                .togetherWith(slideOutHorizontally { height -> height / 3} + fadeOut())
                        },
                        label = ""){ selectedModeInner ->
                        when(selectedModeInner) {
                            false -> { // обычный режим
                                IconButton(
                                    onClick = {
                                        selectedMode = true
                                    },
                                    modifier = Modifier.offset(8.dp, 0.dp)
                                ) {
                                    Icon(painter = painterResource(R.drawable.select_list), contentDescription = null)
                                }
                            }

                            true -> { // режим выбора уведомленй
                                // смещен чтобы было выровнено
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .padding(start = 15.dp, top = 7.dp),
                                ) {
                                    // The count is compared with the filtered (visible) list, not
                                    // the full one. For example, 3 of 5 selected gives
                                    // Indeterminate. Because the 0 branch comes first, an empty
                                    // list with an empty selection shows Off, not On.
                                    val checked = when(selectedNotificationsId.size) {
                                        0 -> {
                                            ToggleableState.Off
                                        }
                                        filteredNotifications.size -> {
                                            ToggleableState.On
                                        }
                                        else -> {
                                            ToggleableState.Indeterminate
                                        }
                                    }
                                    // Tapping when everything is selected clears the selection.
                                    // Any other tap selects every id in the filtered list.
                                    TriStateCheckbox(
                                        state = checked,
                                        onClick = {
                                            val allSelected = selectedNotificationsId.size == filteredNotifications.size
                                            selectedNotificationsId.clear()
                                            if (!allSelected)
                                                selectedNotificationsId.addAll(filteredNotifications.map { it.notificationId } )
                                        },
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = colorResource(R.color.colorPrimary)
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            ListBorder() // границы

            // As the only weighted child of the column, the box takes all height left after the
            // header and the border.
            Box(modifier = Modifier.weight(0.9f)) {
                // An error takes precedence over both the placeholder and the list, so a failed
                // load shows only the message even if earlier items exist.
                if (error != null) {
                    PrimaryTextError(
                        "Не удалось загрузить уведомления: $error",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                        TextAlign.Center
                    )
                }
                else if (filteredNotifications.isEmpty()) {
                    // Also shown when every notification is hidden by locally deleted ids, not
                    // only when the view model's list is empty.
                    Text(
                        text = "Нет уведомлений",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                        color = colorResource(R.color.placeholderText),
                        textAlign = TextAlign.Center
                    )
                }
                else {
                    LazyColumn(modifier = Modifier.background(colorResource(R.color.colorBackgroundGray))) {
                        // Keys are notificationId, so each row's state follows its notification as
                        // rows disappear; LazyColumn requires these keys to be unique.
                        items(filteredNotifications, key = {
                            it.notificationId
                        }) { notification ->
                            NotificationItem(
                                notification,
                                scope, // для того чтобы всплывающее сообщение появилось
                                notificationsViewModel,
                                selectedModeState,
                                deletedNotificationsId,
                                snackbarHostState,
                                selectedNotificationsId,
                                hapticFeedback,
                                navigateToInfo
                            )
                        }
                    }
                }
                // Checks the unfiltered list, so the overlay appears only on a first load with
                // nothing to show; refreshes with existing items show no overlay. It is declared
                // after the list, so it draws on top within the box.
                if (isLoading && notifications.isEmpty()) FullScreenLoadingIndicator()

                // Enter and exit slide by the bar's full height, so it starts and ends just below
                // its resting position at the bottom of the box.
                androidx.compose.animation.AnimatedVisibility( // кнопки с функциями снизу при режиме выбора
                    selectedMode,
                    modifier = Modifier.align(Alignment.BottomStart),
                    enter = slideInVertically { it } + fadeIn(),
                    exit = slideOutVertically {it} + fadeOut()) {
                    // Paired with the clickable below, which has no indication and an empty
                    // handler: the bar consumes taps so they do not reach list rows drawn
                    // underneath it.
                    val interactionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.colorBackgroundGray))
                            .pagePadding(10.dp)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { }),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Delete does not add ids to the deleted list; rows disappear only when
                        // the view model's notifications flow changes.
                        TextButton({
                            // The same list object is cleared on the next line, so anything the
                            // view model keeps from it must be taken during this call.
                            notificationsViewModel.deleteNotifications(selectedNotificationsId)
                            selectedNotificationsId.clear()
                            selectedMode = false
                        },
                            enabled = selectedNotificationsId.isNotEmpty(),
                            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))
                        ) {
                            Text(text = "Удалить")
                        }
                        // Cancel leaves the mode before clearing, unlike back, but within one
                        // click handler both changes land in the same recomposition, so the result
                        // is the same.
                        TextButton({ selectedMode = false
                            selectedNotificationsId.clear()},
                            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))) {
                            Text(text = "Отмена")
                        }
                        TextButton({
                            // Same order as delete: send the ids, clear the selection, leave the
                            // mode.
                            notificationsViewModel.readNotifications(selectedNotificationsId)
                            selectedNotificationsId.clear()
                            selectedMode = false
                        },
                            enabled = selectedNotificationsId.isNotEmpty(),
                            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))) {
                            Text(text = "Прочитано")
                        }
                    }
                }
            }
        }
    }
}
