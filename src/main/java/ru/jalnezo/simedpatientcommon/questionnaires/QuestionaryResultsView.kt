/*
 * Shows the completed questionnaire identified by `guid` as HTML inside a modal bottom sheet. When
 * an active user is present, a coroutine requests the form from the API using the clinic id, that
 * user's barcode, the main phone and the guid. It stores either the HTML or an error message in
 * state. The sheet then shows an error, a spinner, or a WebView with a close button, depending on
 * those two values. The scroll range is compared with the window height to choose between
 * weighting the WebView and padding below it with a spacer.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormRequest
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun QuestionaryResultsView(
    guid: String,
    onDismiss: () -> Unit
) {
    // The cast requires this composable to be hosted in a ComponentActivity; any other host makes
    // it fail at composition.
    val activity = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    // Keyed on the activity, so the service is obtained once per activity instance rather than on
    // every recomposition.
    val apiService = remember(activity) { ApiClient.getService(activity) }
    // Scoping the view model to the activity yields the same instance other screens of that
    // activity use, so activeUser follows the app-wide current user.
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val activeUser by userDataViewModel.activeUser.collectAsState()
    var webViewLoaded by remember { mutableStateOf(false) }
    var responseText by remember { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    // Wrapping maxValue in derivedStateOf makes it a stable key, so canScroll is recomputed only
    // when the scrollable range actually changes.
    val maxScrollState = remember {
        derivedStateOf {
            scroll.maxValue
        }
    }
    val density = LocalDensity.current
    // containerSize is in pixels, so the 60dp margin is converted with density before comparing;
    // at density 3 the threshold is the height minus 180px.
    val screenHeight = LocalWindowInfo.current.containerSize.height
    // Content is taller than the window minus 60dp, so the web view gets a limited weight
    val canScroll = remember(maxScrollState.value) {
        maxScrollState.value > screenHeight - with(density) { 60.dp.toPx() }
    }

    // The effect restarts on every change of activeUser; while the user is null nothing is reset
    // or fetched, so the spinner stays.
    LaunchedEffect(activeUser
    ) {
        activeUser?.let { usr ->
            responseText = null
            errorText = null
            webViewLoaded = false
            try {
                val response = apiService.getCompletedForm(
                    request = CompletedFormRequest(
                        medorgId = DataPathDefault.clinicIdLoadFromXml(activity),
                        barcode = userDataViewModel.getUserBarcode(usr.PatientId),
                        phone = userDataViewModel.getMainUserPhone(),
                        guid = guid
                    )
                )
                // Only the HTML content field of the completed form is kept for display.
                responseText = response.completedForm.content
            } catch (e: Exception) {
                // Falling back to toString keeps errorText non-null after any failure, so the
                // error branch is guaranteed to show.
                errorText = e.localizedMessage ?: e.toString()
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite),


        ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Error is checked before loading, so a failed request never leaves the spinner
            // spinning.
            if (errorText != null) {
                PrimaryTextError("Ошибка: $errorText")
            } else if (responseText == null) {
                LoadingIndicator(Modifier.size(40.dp))
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pagePadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The WebView sits inside verticalScroll, whose maxValue is the value
                    // canScroll measures.
                    AndroidView(modifier = Modifier.verticalScroll(scroll)
                        .then(if (canScroll) Modifier.weight(0.9f) else Modifier),
                        factory = { context ->
                            WebView(context).apply {
                                webViewClient = WebViewClient()
                                settings.apply {
                                    loadWithOverviewMode = true
                                    useWideViewPort = true
                                    setSupportZoom(true)
                                    builtInZoomControls = true
                                    displayZoomControls = false
                                }
                                // A colour value of 0 is fully transparent, letting the sheet's
                                // white container show behind the page.
                                setBackgroundColor(
                                    0
                                )
                            }
                        },
                        update = { webView ->
                            // The HTML is loaded only once per sheet
                            if (!webViewLoaded) {
                                // Loaded with no base URL or history URL, as UTF-8 HTML, so the
                                // content is rendered straight from the string.
                                webView.loadDataWithBaseURL(
                                    null,
                                    responseText ?: "",
                                    "text/html",
                                    "utf-8",
                                    null
                                )

                                // This flag write happens inside update; the guard above keeps the
                                // resulting recomposition from reloading the page.
                                webViewLoaded = true
                            }

                        })
                    // For short content the spacer absorbs the remaining height, pushing the close
                    // button to the bottom of the sheet.
                    if (!canScroll) {
                        Spacer(Modifier.weight(1f))
                    }
                    PrimaryButton("Закрыть",
                        onClick = {
                            scope.launch {
                                // hide() suspends until the slide-out animation finishes, so
                                // onDismiss runs only after the sheet has visibly closed.
                                sheetState.hide()
                                onDismiss()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = dimensionResource(R.dimen.default_padding))
                    )
                }
            }
        }
    }
}
