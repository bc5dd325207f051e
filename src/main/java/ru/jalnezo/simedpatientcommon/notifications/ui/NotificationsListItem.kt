/*
 * Draws one row of a lazy notifications list. The class is built once with the list, the selection
 * and delete state and the callbacks, and each call with a LazyItemScope and an index draws that
 * notification. The row is wrapped in swipe-to-delete, which runs a NotificationsListDelete
 * handler and draws NotificationsListSwipeContent, with a divider underneath. Whether swiping
 * works depends on the selection-mode flag read at composition.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.SwipeToDelete

class NotificationsListItem(
    private val items: List<NotificationApp>,
    private val coroutineScope: CoroutineScope,
    private val notificationsModel: NotificationsViewModel,
    private val selectModeState: MutableState<Boolean>,
    private val deleteList: SnapshotStateList<NotificationApp>,
    private val snackbarHostState: SnackbarHostState?,
    private val selectedList: SnapshotStateList<NotificationApp>,
    private val haptic: HapticFeedback,
    private val navigateToInfo: (NotificationApp) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the items list, or this throws IndexOutOfBoundsException.
        val item = items[index]

        // animateItem exists only on LazyItemScope, so the modifier is built inside with(scope) to
        // animate the row when the list changes.
        Column(
            modifier = with(scope) { Modifier.animateItem() },

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The handler is rebuilt only when the item, the coroutine scope or the view model
            // changes. A new deleteList or snackbarHostState alone keeps the earlier handler.
            val onDelete = remember(item, coroutineScope, notificationsModel) {
                NotificationsListDelete(deleteList, item, coroutineScope, snackbarHostState, notificationsModel)
            }

            // Swiping is disabled while the list is in selection mode
            SwipeToDelete(
                onDelete = onDelete,
                enabled = !selectModeState.value
            ) { dismissState ->
                NotificationsListSwipeContent(
                    selectedList,
                    item,
                    haptic,
                    navigateToInfo,
                    selectModeState
                )
            }

            HorizontalDivider()
        }

    }
}
