/*
 * Loads the feedback categories and creates a problem for a patient. Progress goes out through
 * status and the new id through problemId. The screen must call reset before another attempt,
 * because nothing else returns these two flows to their idle values. The categories are not
 * cleared by reset.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * Loading is set synchronously before any request starts. Success, PartialSuccess and Error each
 * end one createProblem call, but a failed category load also sets Error.
 */
enum class AddProblemStatus { None, Loading, Success, PartialSuccess, Error }

/**
 * Creating a problem: the title goes out with the problem, the description as its first message.
 * A failed first message still leaves the problem created (PartialSuccess).
 */
class AddProblemViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Stays null until the first load finishes; after that it holds the list, which is empty when
     * the load failed.
     */
    private val _categories = MutableStateFlow<List<ProblemCategory>?>(null)
    private val _status = MutableStateFlow(AddProblemStatus.None)
    private val _problemId = MutableStateFlow<Long?>(null)

    /** null while loading. */
    val categories: StateFlow<List<ProblemCategory>?> = _categories.asStateFlow()
    val status: StateFlow<AddProblemStatus> = _status.asStateFlow()
    val problemId: StateFlow<Long?> = _problemId.asStateFlow()

    fun loadFeedbackCategories() {
        getScope().launch {
            // A failure publishes an empty list rather than leaving null, so observers stop
            // waiting. It also sets the shared status to Error, although no problem was being
            // created.
            _categories.value = try {
                getService().getFeedbackCategories(getMedorgId())
            } catch (e: Exception) {
                _status.value = AddProblemStatus.Error
                emptyList()
            }
        }
    }

    fun createProblem(patientId: Int, category: ProblemCategory, title: String, description: String) {
        _status.value = AddProblemStatus.Loading
        getScope().launch {
            // The barcode and phone are read once and sent with both requests.
            val barcode = getUserBarcode(patientId)
            val phone = getMainUserPhone()
            val problemId = try {
                getService().createFeedbackProblem(
                    CreateProblemRequest(getMedorgId(), barcode, phone, category.id, title)
                ).problemId
            } catch (e: Exception) {
                _status.value = AddProblemStatus.Error
                // Leaving here keeps problemId at its previous value, which is null after reset.
                return@launch
            }
            // The id is published before the message is sent, so it is already available when the
            // outcome is PartialSuccess.
            _problemId.value = problemId
            _status.value = try {
                // A blank description sends no message. For example, "  " leads straight to
                // Success after a single request.
                if (description.isNotBlank()) {
                    getService().addFeedbackMessage(
                        AddMessageToProblemRequest(getMedorgId(), barcode, phone, problemId, description)
                    )
                }
                AddProblemStatus.Success
            } catch (e: Exception) {
                AddProblemStatus.PartialSuccess
            }
        }
    }

    fun reset() {
        _status.value = AddProblemStatus.None
        _problemId.value = null
    }
}
