/*
 * Keeps the Int keys of expanded list items together with the list's scroll position. It converts
 * both to and from a Map so the state can be saved and restored. Save and restore must agree on
 * the two map keys and on the order index, then offset.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateSet

/**
 * Состояние сворачиваемого списка.
 *
 * Хранит ключи развёрнутых элементов и позицию скролла; сохраняется через [Saver].
 */
data class CollapsibleColumnState(
    val expandedKeys: SnapshotStateSet<Int>,
    val listState: LazyListState,
) {
    companion object {
        /**
         * Save writes the keys as a List and the scroll as [index, offset]. Restore casts both
         * back without checks and builds a fresh snapshot set, so the restored keys stay
         * observable. For example, index 3 and offset 40 save as [3, 40] and restore as
         * LazyListState(3, 40).
         */
        val Saver: Saver<CollapsibleColumnState, Map<String, Any>> = Saver(
            save = { state ->
                mapOf(
                    "expandedKeys" to state.expandedKeys.toList(),
                    "listState" to listOf(
                        state.listState.firstVisibleItemIndex,
                        state.listState.firstVisibleItemScrollOffset
                    )
                )
            },
            restore = { saved ->
                @Suppress("UNCHECKED_CAST")
                val keys = saved["expandedKeys"] as List<Int>
                @Suppress("UNCHECKED_CAST")
                val scroll = saved["listState"] as List<Int>
                CollapsibleColumnState(
                    expandedKeys = mutableStateSetOf<Int>().also { it.addAll(keys) },
                    listState = LazyListState(scroll[0], scroll[1]),
                )
            }
        )
    }
}
