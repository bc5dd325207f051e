/*
 * Bridge exposed to page JavaScript; onComplete just runs the callback given at construction.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.webkit.JavascriptInterface

internal class JsInterface(
    val completeCallback: () -> Unit,
) {
    @JavascriptInterface
    fun onComplete() {
        completeCallback()
    }
}
