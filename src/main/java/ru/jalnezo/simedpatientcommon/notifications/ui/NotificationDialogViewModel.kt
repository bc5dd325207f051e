/*
 * Runs the reminder chat for one notification. setData must come before nextStep, because nextStep
 * does nothing without it, and loadData fills the step list and restores the chat. The steps come
 * from clinic settings, and the chat log lives in the notification's memorandum as JSON. Each
 * answer appends messages and moves on to the step whose number is given. When there is no such
 * step, or it is the last one, the answer is sent as a record confirmation and the log is saved
 * back. The UI reads everything through the exposed StateFlows.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmationState
import ru.jalnezo.simedpatientcommon.core.entities.DialogStep
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The reception reminder chat: the clinic's steps (setting ConfirmationRecordDialogStructure) are
 * asked one after the other; the patient's answer is sent with ConfirmRecord for the record
 * (objectId of the notification) when the chat reaches its last step. The chat log is kept in the
 * notification's memorandum, so a reopened chat goes on where it stopped.
 */
class NotificationDialogViewModel(application: Application) : BaseViewModel(application) {
    private val _data = MutableStateFlow<NotificationApp?>(null)
    val data: StateFlow<NotificationApp?> = _data.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    private val _currentStep = MutableStateFlow<DialogStep?>(null)
    val currentStep: StateFlow<DialogStep?> = _currentStep.asStateFlow()
    /**
     * Holds the ids of messages added since the last loadData; messages restored from the log are
     * never in it.
     */
    private val _newMessageIds = MutableStateFlow<Set<Long>>(emptySet())
    val newMessageIds: StateFlow<Set<Long>> = _newMessageIds.asStateFlow()

    /**
     * Filled only by loadData, so before that every nextStep finds no next step.
     */
    private var steps: List<DialogStep> = emptyList()

    fun setData(notification: NotificationApp) {
        _data.value = notification
    }

    fun loadData(notification: NotificationApp) {
        _isLoading.value = true
        _newMessageIds.value = emptySet()
        scope.launch {
            try {
                steps = SettingsManager.getConfirmationRecordDialogStructure(getApplication(), medorgId)?.steps ?: emptyList()
                val log = db.ReadNotification(notification.notificationId)?.memorandumValue?.takeIf { it.isNotEmpty() }
                    ?.let { JsonHelper<ChatLogJSON>().ImportFromJSON(it, ChatLogJSON::class.java)?.list }
                // A missing or empty log starts the chat at the first step and posts its question.
                if (log.isNullOrEmpty()) {
                    _messages.value = emptyList()
                    _currentStep.value = steps.firstOrNull()
                    _currentStep.value?.let { addMessage(it.questionText, MessageSource.Clinic) }
                } else {
                    _messages.value = log
                    // The step asked last is the current one.
                    val lastQuestion = log.lastOrNull { it.source == MessageSource.Clinic }?.message
                    // Steps are matched by question text, so when two steps share a text the later
                    // one wins, and when nothing matches the step is null and nextStep does
                    // nothing.
                    _currentStep.value = steps.lastOrNull { it.questionText == lastQuestion }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to load the reminder chat: $ex")
            }
            _isLoading.value = false
        }
    }

    /**
     * The patient answered [text]: the clinic replies [actionText] and asks step [nextStep]. An
     * answer that ends the chat is sent to the clinic.
     */
    fun nextStep(text: String, actionText: String?, nextStep: Int) {
        val step = _currentStep.value ?: return
        val notification = _data.value ?: return
        // No step with that number means the chat ends after this answer.
        val next = steps.firstOrNull { it.stepNumber == nextStep }
        // addMessage skips null or empty text, so a missing actionText or a missing next question
        // adds nothing.
        addMessage(text, MessageSource.Patient)
        addMessage(actionText, MessageSource.Clinic)
        addMessage(next?.questionText, MessageSource.Clinic)
        _currentStep.value = next
        scope.launch {
            if (next == null || next.lastStep) {
                // Free input always asks for operator help. Otherwise an answer equal to
                // leftButtonText agrees, one equal to middleButtonText disagrees, and any other
                // answer asks for help.
                val state = when {
                    step.allowUserInput -> ConfirmationState.NeedOperatorHelp
                    text == step.leftButtonText -> ConfirmationState.Agree
                    text == step.middleButtonText -> ConfirmationState.Disagree
                    else -> ConfirmationState.NeedOperatorHelp
                }
                try {
                    // Falls back to the main user's barcode, sends an empty string for a null
                    // objectId, and sends the answer text only for free-input steps.
                    service.userConfirmRecord(ConfirmRecordRequest(medorgId, notification.userBarcode ?: mainUserBarcode,
                        mainUserPhone, notification.objectId ?: "", state, if (step.allowUserInput) text else null))
                } catch (ex: Exception) {
                    Log.e(TAG, "Failed to send the record confirmation: $ex")
                    // When the send fails the log is not written, so a reopened chat restores the
                    // state saved before this answer.
                    return@launch
                }
            }
            db.EditNotificationMemorandum(notification.notificationId,
                JsonHelper<ChatLogJSON>().ExportToJSON(ChatLogJSON(ArrayList(_messages.value))))
        }
    }

    private fun addMessage(text: String?, source: MessageSource) {
        if (text.isNullOrEmpty()) return
        // The id is one more than the largest existing id. An empty list gives 1, and ids 1 to 4
        // give 5.
        val id = (_messages.value.maxOfOrNull { it.messageId } ?: 0L) + 1
        _messages.value = _messages.value + ChatMessage(id, text, MessageContentType.Text,
            DateTimeHelper().setDateTimeNow().toString(), source)
        _newMessageIds.value = _newMessageIds.value + id
    }

    companion object {
        private const val TAG = "NotificationDialogVM"
    }
}
