/*
 * Holds the state of one problem's chat. loadProblem fetches the problem with its messages,
 * sendMessage appends the message the server returns, markAsRead swaps a message for its
 * clone(true) copy, and loadImage fetches and caches a message's image by id. Each call runs in a
 * coroutine from getScope() and reports through read-only StateFlows that the UI observes.
 * sendMessage takes the problem id from the loaded problem and falls back to 0 when none is set,
 * so loadProblem should have succeeded first.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import android.app.Application
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessageAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class ProblemDialogViewModel(application: Application) : BaseViewModel(application) {
    private val _problem = MutableStateFlow<ProblemInfo?>(null)
    /**
     * Set to true when loadProblem starts and back to false when its coroutine ends, whether it
     * succeeds or fails.
     */
    private val _isLoading = MutableStateFlow(false)
    /**
     * Message of the last loadProblem failure; a successful load clears it.
     */
    private val _error = MutableStateFlow<String?>(null)
    private val _problemMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * Image cache keyed by message id: a null value records a finished load that failed, while an
     * absent key means no load was tried yet.
     */
    private val _images = mutableMapOf<Long, ImageBitmap?>()

    val problem: StateFlow<ProblemInfo?> = _problem.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val problemMessages: StateFlow<List<ChatMessage>> = _problemMessages.asStateFlow()

    /**
     * Progress flag and error text for sendMessage, kept apart from loadProblem's flags.
     */
    private val _isMessageSending = MutableStateFlow(false)
    private val _sendError = MutableStateFlow<String?>(null)
    val isMessageSending: StateFlow<Boolean> = _isMessageSending.asStateFlow()
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    fun loadProblem(userId: Int, problemId: Long){
        _isLoading.value = true
        // The list is cleared at once so the previous problem's messages don't show while the new
        // ones load.
        _problemMessages.value = listOf()

        getScope().launch {
            try{
                val problem = getService().getProblemInfo(
                    GetProblemRequest(
                        getMedorgId(),
                        getUserBarcode(userId),
                        getMainUserPhone(),
                        problemId
                    ))
                _problemMessages.value = problem.messages
                _problem.value = problem
                _error.value = null
            }
            catch(ex: Exception){
                // On failure the earlier problem value stays as it was, while the message list
                // stays empty because it was cleared at the start.
                _error.value = ex.message
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    fun sendMessage(
        userId: Int,
        content: String,
        contentType: MessageContentType = MessageContentType.Text
    ){
        _isMessageSending.value = true
        _sendError.value = null
        var tempMessageId: Long? = null

        getScope().launch {
            try {
                // Сначала удаляем временное сообщение, если оно было
                tempMessageId?.let { tempId ->
                    _problemMessages.value = _problemMessages.value.filter { it.messageId != tempId }
                }

                // Добавляем реальное отправленное сообщение
                val responseMessage = getService().addFeedbackMessage(AddMessageToProblemRequest(
                    medorgId = getMedorgId(),
                    message = content,
                    problemId = _problem.value?.problemId ?: 0,
                    phone = getMainUserPhone(),
                    barcode = getUserBarcode(userId),
                    contentType = contentType
                )).message

                // The list is read again after the request returns, so changes made meanwhile,
                // such as read marks, are kept, and a new list is assigned so the StateFlow emits.
                val messages = _problemMessages.value.toMutableList()
                messages.add(responseMessage)
                _problemMessages.value = messages
                _sendError.value = null
            } catch (e: Exception) {
                // Удаляем временное сообщение при ошибке
                tempMessageId?.let { tempId ->
                    _problemMessages.value = _problemMessages.value.filter { it.messageId != tempId }
                }

                // The list is left unchanged here; only sendError reports the failure.
                _sendError.value = "Failed to send message: ${e.message}"
            } finally {
                _isMessageSending.value = false
            }
        }
    }

    /**
     * The local list changes only after the server accepts the call; on failure the error is
     * logged and no state changes.
     */
    fun markAsRead(userId: Int,  messageId: Long){
        getScope().launch {
            try {
                getService().markFeedbackMessageAsRead(MarkMessageAsReadedRequest(
                    getMedorgId(),
                    getUserBarcode(userId),
                    getMainUserPhone(),
                    messageId))

                // Each message whose id matches is replaced by msg.clone(true) and the others are
                // kept; building a new list makes the StateFlow emit.
                _problemMessages.value = _problemMessages.value.map { msg ->
                    if (msg.messageId == messageId) msg.clone(true) else msg
                }

            } catch (e: Exception) {
                // Log error
                Log.e("ProblemDialog", "Failed to mark message as read: ${e.message}")
            }
        }
    }
    /**
     * Reads only the cache and sends no request; null means either no load yet or a load that
     * failed.
     */
    fun getImage(userId: Int, messageId: Long): ImageBitmap?{
        return _images[messageId];
    }
    /**
     * A cache hit returns at once, including a cached null, so a failed image is never fetched
     * again by this method.
     */
    suspend fun loadImage(userId: Int, messageId: Long): ImageBitmap? {
        when {
            // Если изображение уже загружено или загрузка завершена
            _images.containsKey(messageId) -> {
                return _images[messageId]
            }
            else -> {
                try {
                    val message = getService().getProblemMessage(
                        GetProblemMessageRequest(
                            getMedorgId(),
                            getUserBarcode(userId),
                            getMainUserPhone(),
                            messageId
                        )
                    )

                    try {
                        val bitmap = ImageHelper.Base64ToBitmap(message.message)
                        // If the decode yields null, !! throws and the inner catch caches null for
                        // this id.
                        val imageBitmap = bitmap!!.asImageBitmap()
                        _images.put(messageId, imageBitmap)
                        return _images[messageId]
                    } catch (e: Exception) {
                        _images.put(messageId, null)
                        return null
                    }
                } catch (e: Exception) {
                    // A failed request is cached as null as well, so later calls return null
                    // without a new request.
                    _images.put(messageId, null)
                    return null
                }
            }
        }
    }
}
