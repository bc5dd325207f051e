/*
 * Shows a notification as a chat-style dialog whose state comes from an activity-scoped
 * NotificationDialogViewModel. The page collects the notification, the loading flag, the messages,
 * the current step and the ids of new messages as Compose state. It starts loading once on entry
 * and shows a loading indicator until that load has finished. It then shows the message list,
 * which follows the newest message. Below the list, a panel built from the current step shows an
 * optional text field and up to three buttons, and each button hands its text, action and next
 * step to nextStep.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun NotificationDialogPage(
) {
    val activity = (LocalActivity.current as ComponentActivity)
    // Because the activity is passed as the owner, the view model is tied to the activity's
    // lifetime rather than to this composable. Any other caller that asks for it with the same
    // activity gets the same instance.
    val viewModel : NotificationDialogViewModel = viewModel(activity)

    val notification by viewModel.data.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val currentStep by viewModel.currentStep.collectAsState()
    val newMessageIds by viewModel.newMessageIds.collectAsState()

    var userEnterText by remember { mutableStateOf("") }
    // This flag has three states. It stays null when no notification was present on entry, because
    // only the effect below sets it to false. It is false while the started load runs and true
    // once content may be shown.
    var showMainContent by remember { mutableStateOf<Boolean?>(null) }

    val messagesListState = rememberLazyListState()

    // --- СКРОЛЛ: Автоматически вниз при появлении НОВОГО сообщения ---
    LaunchedEffect(messages) {
        // This scrolls to the last index only when content lies below the viewport. For example,
        // with 5 messages it animates to index 4. An empty list cannot scroll forward, so the
        // index is never -1 here.
        if (messagesListState.canScrollForward) {
            messagesListState.animateScrollToItem(messages.size - 1)
        }
    }

    // Runs once when this page enters composition and reads notification only at that
    // moment. A value that arrives later does not start loading from here.
    LaunchedEffect(Unit) {
        notification?.let {
            viewModel.loadData(it)
            // This marks that a load was started, so the isLoading effect can switch to the
            // content once loading reports false.
            showMainContent = false
        }
    }

    LaunchedEffect(isLoading) {
        // Only false is promoted to true, so a null flag keeps the loading indicator on screen.
        // Once true, the flag never goes back, so later loads keep the list visible.
        if (!isLoading && showMainContent == false) {
            showMainContent = true
        }
    }

    LaunchedEffect(messages) {
        // Скроллим вниз при каждом обновлении списка сообщений
        if (messages.isNotEmpty()) {
            messagesListState.animateScrollToItem(messages.size - 1)
        }
    }

    // --- UI ---
    Column {
        // Both null and false show the indicator, and only true shows the list and the step panel.
        if (showMainContent != true) {
            FullScreenLoadingIndicator()
        } else {
            LazyColumn(
                modifier = Modifier
                    .background(colorResource(R.color.colorDialogBackground))
                    .weight(0.9f),
                state = messagesListState,
                contentPadding = PaddingValues(
                    horizontal = dimensionResource(R.dimen.page_horizontal_padding),
                    vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The messageId key keeps each row's state and placement tied to its message
                // across updates. LazyColumn requires these keys to be unique within the list.
                items(messages,key = { it.messageId }) { msg ->
                    val modifier = if (newMessageIds.contains(msg.messageId)) Modifier.animateItem() else Modifier
                    ChatMessageItem(
                        msg = msg,
                        modifier = modifier
                    )
                }
            }

            // The panel is shown only when a step exists and it is not the last one. A null step
            // hides the panel, because null == false is false.
            AnimatedVisibility(currentStep?.lastStep == false) {
                Column(modifier = Modifier.pagePadding(10.dp),verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val showEditFieldText = currentStep!=null && currentStep!!.allowUserInput
                    if (showEditFieldText) {
                        // Input is cut to its first 1000 characters on every change, so longer
                        // pasted text is truncated. The placeholder comes from the step, with a
                        // fixed fallback text when the step has none.
                        TextEdit(
                            value = userEnterText,
                            onValueChange = { userEnterText = it.take(1000) },
                            modifier = Modifier.padding(top = 8.dp),
                            singleLine = false,
                            placeholder = {
                                PlaceholderText(
                                    currentStep?.userInputFieldPlaceholder ?: "Введите текст сообщения")
                            }
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each button appears only when its text is non-null. The left, middle and
                        // right buttons share the row width equally through weight(1f).
                        currentStep?.let {
                            if (it.leftButtonText != null) {

                                // The left button is disabled only on step 3 while the field is
                                // blank. For example, on step 3 with "  " typed it is disabled,
                                // and on any other step it is enabled whatever the text.
                                val isLeftButtonEnabled = currentStep?.stepNumber != 3
                                        || userEnterText.isNotBlank()

                                PrimaryButton(
                                    modifier = Modifier.weight(1f),
                                    enabled = isLeftButtonEnabled,
                                    text = it.leftButtonText!!,
                                ) {
                                    // On step 3 the typed text is passed as the first argument
                                    // instead of the button label.
                                    viewModel.nextStep(
                                        if (it.stepNumber==3) userEnterText else it.leftButtonText!!,
                                        it.leftButtonActionText,
                                        it.leftButtonNextStep,
                                    )
                                }
                            }

                            if (it.middleButtonText != null) {
                                // The middle and right buttons have no enabled condition and
                                // always pass their own label, action and next step.
                                PrimaryButton(
                                    modifier = Modifier.weight(1f),
                                    text = it.middleButtonText!!,
                                ) {
                                    viewModel.nextStep(
                                        it.middleButtonText!!,
                                        it.middleButtonActionText,
                                        it.middleButtonNextStep,
                                    )
                                }
                            }

                            if (it.rightButtonText != null) {
                                PrimaryButton(
                                    modifier = Modifier.weight(1f),
                                    text = it.rightButtonText!!,
                                ) {
                                    viewModel.nextStep(
                                        it.rightButtonText!!,
                                        it.rightButtonActionText,
                                        it.rightButtonNextStep,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
