package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * For every gesture: a short tap calls onTap with its position; holding down past the long-press
 * timeout calls onPress with the position, and lifting the finger afterwards calls onRelease.
 */
suspend fun PointerInputScope.detectPressGestures(
    onTap: ((Offset) -> Unit)? = null,
    onPress: ((Offset) -> Unit)? = null,
    onRelease: (() -> Unit)? = null
) = awaitEachGesture {
    awaitPressGesture(onLongPress = onPress, onLongPressEnd = onRelease, onTap = onTap)
}

internal suspend fun AwaitPointerEventScope.awaitPressGesture(
    onLongPress: ((Offset) -> Unit)?,
    onLongPressEnd: (() -> Unit)?,
    onTap: ((Offset) -> Unit)?
) {
    val down = awaitFirstDown()
    // Consuming the down keeps other pointer handlers from also reacting to this press.
    down.consume()

    // Without a long-press handler the timeout is effectively never reached
    val longPressTimeout = if (onLongPress != null) {
        viewConfiguration.longPressTimeoutMillis
    } else {
        Long.MAX_VALUE / 2
    }

    var isLongPress = false
    var isTap = false

    try {
        // Lifting before the timeout counts as a tap; the up change is consumed only when one is
        // returned.
        withTimeout(longPressTimeout) {
            waitForUpOrCancellation()
        }?.run { consume(); isTap = true }
    } catch (_: PointerEventTimeoutCancellationException) {
        isLongPress = true
    }

    if (isLongPress) {
        onLongPress?.invoke(down.position)

        // After a long press, swallow every event until all pointers are lifted, so the release
        // triggers nothing else.
        do {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })

        onLongPressEnd?.invoke()
    } else if (isTap) {
        onTap?.invoke(down.position)
    }
}
