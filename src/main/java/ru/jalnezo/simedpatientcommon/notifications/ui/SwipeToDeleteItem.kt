/*
 * Renders one notification row from shared selection state, handing it a long-press action that
 * starts selection and a tap action that toggles selection or navigates.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class SwipeToDeleteItem(
    private val selectedList: SnapshotStateList<Int>,
    private val app: NotificationApp,
    private val haptic: HapticFeedback,
    private val navigateToInfo: (NotificationApp) -> Unit,
    private val selectMode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading these state values here makes the row recompose when select mode or the
        // selection changes.
        val isActivated = selectMode.value
        val isSelected = selectedList.contains(app.notificationId)
        // Remembered by haptic only, so recompositions reuse the same action object while haptic
        // stays the same.
        val selectAction = remember(haptic) {
            HapticSelectAction(haptic, selectedList, selectMode)
        }
        
        // Rebuilt only when navigateToInfo changes.
        val navigateAction = remember(navigateToInfo) {
            SelectOrNavigateAction(selectedList, navigateToInfo, selectMode)
        }
        NotificationListItem(
            n = app,
            isActivated = isActivated,
            isSelected = isSelected,
            selectAction = selectAction,
            navigateToInfo = navigateAction
            
        )
    }
}
