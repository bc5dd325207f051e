/*
 * Draws one row of the notifications list. NotificationItem animates the row's placement and wraps
 * its content in SwipeToDelete. The delete action and the content come from
 * NotificationDeleteAction and SwipeToDeleteItem, which receive the shared deletedIds and
 * selectedIds lists. NotificationListItem draws the row itself: a tap calls navigateToInfo, a long
 * press calls selectAction, and a checkbox appears while isActivated is true.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.SwipeToDelete
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One row of the notifications list: swipe to delete (with undo) outside select mode, long press to
 * select, tap to open or to toggle the selection.
 */
@Composable
fun LazyItemScope.NotificationItem(
    n: NotificationApp,
    scope: CoroutineScope,
    vm: NotificationsViewModel,
    selectMode: MutableState<Boolean>,
    deletedIds: SnapshotStateList<Int>,
    snackbar: SnackbarHostState,
    selectedIds: SnapshotStateList<Int>,
    haptic: HapticFeedback,
    navigateToInfo: (NotificationApp) -> Unit,
) {
    Column(modifier = Modifier.animateItem()) {
        // Keyed only on n, scope and vm, so the deletedIds and snackbar captured first stay in use
        // until one of those keys changes.
        val onDelete = remember(n, scope, vm) { NotificationDeleteAction(deletedIds, n, scope, snackbar, vm) }
        // Rebuilt only when n, haptic or navigateToInfo changes; selectedIds and selectMode are
        // passed in but are not keys.
        val content = remember(n, haptic, navigateToInfo) { SwipeToDeleteItem(selectedIds, n, haptic, navigateToInfo, selectMode) }
        // Swiping is off while selectMode.value is true, so in select mode a row can only be
        // checked, not deleted.
        SwipeToDelete(onDelete = onDelete, enabled = !selectMode.value) { content(this) }
        HorizontalDivider()
    }
}

/**
 * The row itself: an unread notification has a bold title; in select mode a checkbox shows the
 * selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotificationListItem(
    n: NotificationApp,
    isActivated: Boolean,
    isSelected: Boolean,
    selectAction: (NotificationApp) -> Unit,
    navigateToInfo: (NotificationApp) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .combinedClickable(onClick = { navigateToInfo(n) }, onLongClick = { selectAction(n) })
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (isActivated)
            // Toggling the checkbox calls navigateToInfo, the same callback as a tap on the row.
            Checkbox(checked = isSelected, onCheckedChange = { navigateToInfo(n) },
                colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary)))
        Column(modifier = Modifier.weight(1f)) {
            // The title stays bold until the notification is marked as shown.
            Text(n.title ?: "", fontWeight = if (n.isShown) FontWeight.Normal else FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(n.content ?: "", maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 14.sp,
                color = colorResource(R.color.colorTextThird))
            // The start time in milliseconds is formatted as day.month.year hour:minute in the
            // default time zone. Locale.US keeps the digits Latin, and a null time shows empty
            // text.
            Text(n.datetimeStartMillis?.let { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(it) } ?: "", fontSize = 12.sp, color = colorResource(R.color.colorTextThird))
        }
    }
}
