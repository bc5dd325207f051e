/*
 * Renders a consent sheet that shows an HTML document in a WebView, followed by a title or "read
 * to the end" prompt, accept and cancel buttons, and an optional payment-rules link from the
 * default clinic. Pressing accept either calls onAccept directly or, when confirmBeforeAccept is
 * set, calls onConfirmed, and onAccept then runs once the phone confirmation model reports
 * success. The model's request-block countdown disables accepting and shows a wait message, and
 * its code errors appear as toasts. Scroll position and a render flag together decide whether the
 * read-to-end requirement is met, and the model is reset when the sheet leaves composition.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.R

/**
 * A non-null error takes precedence over everything else. A null data shows a spinner instead of
 * the document and buttons. readToEnd keeps accept disabled until the WebView has been scrolled to
 * its bottom after rendering.
 */
@Composable
fun UserConsentDialog(
    data: DocumentData?, error: String?, onAccept: () -> Unit, onCancel: () -> Unit,
    title: String? = "Подпишите пакет документов", readToEnd: Boolean = false,
    acceptLabel: String = "Подписать", cancelLabel: String = "Отмена",
    showPaymentRules: Boolean = false, confirmBeforeAccept: Boolean = true, onConfirmed: () -> Unit = {},
    confirmModel: PhoneConfirmationModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val success = confirmModel.isSuccess.collectAsState()
    val blockedSecs = confirmModel.requestBlockedSecs.collectAsState()
    val codeErrorState = confirmModel.codeError.collectAsState()
    val clinic: MedOrganizationData? =
        ClinicRepository.getInstance(context).defaultClinic.collectAsState().value
    val scrollState = rememberScrollState()
    var scrolledDown by remember { mutableStateOf(false) }
    // The key flips whenever data or error changes between "ready" and "not ready", which
    // recreates the flag as false. For example, the flag starts false while data is null, and when
    // data arrives the key goes from true to false, so a fresh false flag lets the update block
    // load the content once.
    var loadCompleted by remember(data == null || error != null) { mutableStateOf(false) }
    var renderCompleted by remember { mutableStateOf(false) }

    // The model is reset on dispose, so a success or countdown left from this sheet does not carry
    // into the next sheet that uses the same model.
    DisposableEffect(Unit) {
        onDispose {
            confirmModel.reset()
        }
    }

    // Before the page renders, value and maxValue can both be 0 and would compare equal, so
    // renderCompleted guards against a false "read". Once scrolledDown is set it is never cleared,
    // even if the user scrolls back up.
    LaunchedEffect(scrollState.value, renderCompleted) {
        if (scrollState.value == scrollState.maxValue && renderCompleted) scrolledDown = true
    }

    // This is the path that completes acceptance after phone confirmation. Success is observed
    // here rather than in the button handler.
    LaunchedEffect(success.value) {
        if (success.value) onAccept()
    }

    // Null and empty errors are ignored. Because the effect is keyed on the value, the same
    // message twice in a row is shown only once.
    LaunchedEffect(codeErrorState.value) {
        if (!codeErrorState.value.isNullOrEmpty())
            Toast.makeText(context, codeErrorState.value, Toast.LENGTH_LONG).show()
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (error != null) {
            PrimaryTextError("Ошибка: $error")
        } else if (data == null) {
            LoadingIndicator(modifier = Modifier.size(40.dp))
        } else {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // renderCompleted is set from the page-load callback, so the scroll check
                        // in the effect above only runs against a laid-out page.
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String) {
                                super.onPageFinished(view, url)
                                // Short pause so the page is laid out before it counts as rendered
                                scope.launch {
                                    delay(100)
                                    renderCompleted = true
                                }
                            }
                        }
                        // Zero is a fully transparent color, so the sheet's background shows
                        // through the page.
                        setBackgroundColor(0)
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = false
                        // Pinch zoom stays available, while the on-screen zoom buttons are hidden.
                        settings.setSupportZoom(true)
                        settings.builtInZoomControls = true
                        settings.displayZoomControls = false
                    }
                },
                modifier = Modifier
                    .weight(0.9f)
                    .verticalScroll(scrollState),
                update = { webView ->
                    if (!loadCompleted) {
                        // update runs on every recomposition, and reloading would reset the page
                        // and its scroll position, so loadCompleted lets this happen once per data
                        // arrival. data is non-null here because of the branch it sits in.
                        webView.loadDataWithBaseURL(null, data.content, "text/html", "utf-8",
                            null)
                        loadCompleted = true
                    }
                }
            )

            Column(modifier = Modifier.padding(top = 7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start) {

                if (title != null) {
                    if (readToEnd) {
                        // With the default title this reads "Прочитайте до конца и подпишите пакет
                        // документов". The bold span covers the first 19 characters, which is the
                        // prompt phrase.
                        val text = "Прочитайте до конца и ${title.replaceFirstChar(Char::lowercase)}"
                        Text(modifier = Modifier.fillMaxWidth(), text = AnnotatedString(text,
                            spanStyles = listOf(
                                AnnotatedString.Range(
                                    SpanStyle(fontWeight = FontWeight.Bold),
                                    start = 0,
                                    end = "Прочитайте до конца".length
                                )
                            )), fontSize = 15.sp, textAlign = TextAlign.Center
                        )
                    }
                    else PrimaryText(title.replaceFirstChar(Char::uppercase),
                        Modifier.fillMaxWidth(), TextAlign.Center)
                }
                // While the model blocks new code requests, the remaining seconds are shown, and
                // the accept button below stays disabled.
                if (blockedSecs.value > 0) {
                    SecondaryText("Запрос следующего кода возможен через ${blockedSecs.value} сек.",
                        Modifier.fillMaxWidth(), TextAlign.Center)
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Accept is enabled only when reading is not required or has been completed,
                    // and no countdown is running. For example, with readToEnd true, scrolledDown
                    // false and blockedSecs 0, the button stays disabled.
                    PrimaryButton(text = acceptLabel, modifier = Modifier.weight(1f),
                        enabled = (!readToEnd || scrolledDown) && blockedSecs.value == 0) {
                        if (confirmBeforeAccept) onConfirmed()
                        else onAccept()
                    }
                    Spacer(Modifier.width(15.dp))
                    PrimaryButton(text = cancelLabel, modifier = Modifier.weight(1f)) { onCancel() }
                }

                // The link block appears only when requested and the default clinic has a
                // non-blank payment-rules link. Otherwise a small spacer keeps the bottom padding
                // the same.
                if (showPaymentRules && !clinic?.paymentRulesLink.isNullOrBlank()) {
                    Column(modifier = Modifier.padding(top = 7.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        SecondaryText(modifier = Modifier.fillMaxWidth(),
                            text = "Для получения подробной информации о правилах оплаты пройдите по ссылке:",
                            align = TextAlign.Center)

                        ClickableText(modifier = Modifier.fillMaxWidth(),
                            text = clinic?.paymentRulesLink ?: stringResource(R.string.sberPolitic_url),
                            align = TextAlign.Center
                        ) {
                            // The link text is parsed as a URI and handed to whatever app handles
                            // ACTION_VIEW.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                            context.startActivity(intent)
                        }
                    }
                } else Spacer(modifier = Modifier.height(7.dp))
            }

            // Extra bottom space is added on Android 10 and earlier, and the spacer after it
            // reserves room for the navigation bar inset.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) Spacer(Modifier.height(30.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
