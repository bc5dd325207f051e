/*
 * Handles a tap on a notification: in select mode it toggles the notification's id in the shared
 * selected list, otherwise it opens the notification through navigateToInfo.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class SelectOrNavigateAction(
    private val selectedList: SnapshotStateList<Int>,
    private val navigateToInfo: (NotificationApp) -> Unit,
    private val selectMode: MutableState<Boolean>
) : (NotificationApp) -> Unit {
    
    override fun invoke(n: NotificationApp) {
        if (selectMode.value) { // if selectMode.value = true
            // Checking first keeps each id in the list at most once from taps.
            if (!selectedList.contains(n.notificationId)){
                selectedList.add(n.notificationId)
            }
            else
            {
                selectedList.remove(n.notificationId)
            }
        } else
            navigateToInfo(n)
    }
}
