/*
 * Deletes notifications behind a snackbar: ids collect in a shared list, the first one shows the
 * snackbar, and the whole batch is deleted only if the snackbar is dismissed without its action.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class NotificationDeleteAction(
    private val deleteList: SnapshotStateList<Int>,
    private val app: NotificationApp,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val notificationsModel: NotificationsViewModel
) : () -> Unit {
    
    override fun invoke() {
        deleteList.add(app.notificationId)
        // A snackbar is already showing; this id rides along with that batch.
        if (deleteList.count() > 1) {
            return
        }
        scope.launch {
            val result = snackbarHostState.showSnackbar(
                message = "Сообщение удалено",
                actionLabel = "Отменить",
                withDismissAction = false,
                duration = SnackbarDuration.Short
            )
            if (result == SnackbarResult.Dismissed) {
                notificationsModel.deleteNotifications(deleteList)
            }
            // Emptying the list after either outcome lets the next delete start a new snackbar.
            deleteList.clear()
        }
    }
    
}
