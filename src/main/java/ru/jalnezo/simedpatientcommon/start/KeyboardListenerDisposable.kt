/*
 * Used as the cleanup result of a Compose DisposableEffect, it detaches a global-layout listener
 * from a view's tree observer.
 */
package ru.jalnezo.simedpatientcommon.start

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

class KeyboardListenerDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    /**
     * Removal only takes effect for the same listener instance that was added earlier.
     */
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
