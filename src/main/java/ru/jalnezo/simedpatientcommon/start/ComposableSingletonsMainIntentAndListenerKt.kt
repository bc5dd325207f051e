/*
 * Holds two reusable composable lambdas; the second passes the first, which shows MainScreen, to
 * PinLock as its content.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.pinlock.PinLock

internal object `ComposableSingletons$MainIntentAndListenerKt` {
    val `lambda$1552649698`: @Composable () -> Unit = { MainScreen() }
    /**
     * Each call passes PinLock the same stored lambda instance.
     */
    val `lambda$1926378932`: @Composable () -> Unit = { PinLock(content = `lambda$1552649698`) }
}
