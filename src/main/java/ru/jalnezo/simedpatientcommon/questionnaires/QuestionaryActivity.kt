/*
 * Shows a questionnaire web form and closes itself a short time after the form is submitted. The
 * URL comes from the FORM_URL intent extra. After each page load a script adds a window submit
 * listener that calls the "Android" JavaScript bridge, and the bridge's callback schedules
 * finish().
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask
import ru.jalnezo.simedpatientcommon.R

class QuestionaryActivity : AppCompatActivity() {
    companion object {
        val FORM_URL = "form_url"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_webview)

        // Without the extra nothing is loaded and the activity stays open on an empty web view.
        if (intent.hasExtra(FORM_URL)) {
            val view = findViewById<WebView>(R.id.wv_browser)!!.apply {
                settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                }

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Run after every finished load, since a new page starts without the
                        // listener.
                        evaluateJavascript("javascript:(window.addEventListener(\"submit\", () => { Android.onComplete() }))") {}
                        super.onPageFinished(view, url)
                    }
                }

                // The name must match the Android object the injected script calls.
                addJavascriptInterface(JsInterface { onComplete() }, "Android")
            }

            intent.getStringExtra(FORM_URL)?.let { view.loadUrl(it) }
        }
    }

    private fun onComplete() {
        // After 2500 ms the task runs on the timer's own thread, finishes the activity and then
        // cancels the timer.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                finish()
                timer.cancel()
            }

        }, 2500)
    }
}
