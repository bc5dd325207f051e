/*
 * Handles a long press on a notification: it gives long-press haptic feedback, adds the
 * notification's id to the shared selected list, and switches on the shared select mode that
 * SelectOrNavigateAction checks on later taps.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class HapticSelectAction(
    private val haptic: HapticFeedback,
    private val selectedList: SnapshotStateList<Int>,
    private val selectMode: MutableState<Boolean>
) : (NotificationApp) -> Unit {
    
    override fun invoke(n: NotificationApp) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedList.add(n.notificationId)
        selectMode.value = true
    }
}
