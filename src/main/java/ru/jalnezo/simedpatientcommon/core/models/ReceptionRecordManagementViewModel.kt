/*
 * Holds the state of one selected reception record: its signing status, error text, repeat flag,
 * signed documents, questionnaires, latest completed forms and cancel outcome. Each piece is a
 * private MutableStateFlow exposed through a read-only StateFlow. setCurrentReception reads the
 * status and documents from the local database straight away, and when the questionnaire setting
 * is on it starts a network load. Questionnaire loading and review sending return early unless
 * both the reception GUID and the user from setCurrentUser are set; cancelling needs only the
 * GUID. A receiver registered in init reloads the reception when a sign-result or record broadcast
 * arrives, and onCleared unregisters it.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

class ReceptionRecordManagementViewModel(
    application: Application
) : BaseViewModel(application) {
    private val TAG = "ReceptionRecordModel"
    private val actionsModel: ActionsService = ActionsService.getInstance()

    /**
     * Has no public flow; only setCurrentUser writes it, and the network requests read the patient
     * id and phone from it.
     */
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    private val _currentGUID = MutableStateFlow<String?>(null)
    private val _receptionDocsStatus = MutableStateFlow<ActionStatus?>(null)
    private val _receptionDocsError = MutableStateFlow<String?>(null)
    private val _receptionDocs = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _isRepeat = MutableStateFlow(false)
    private val _reviewError = MutableStateFlow<String?>(null)
    private val _cancelSuccess = MutableStateFlow<Boolean?>(null)

    val currentGUID: StateFlow<String?> = _currentGUID.asStateFlow()
    val receptionDocsStatus: StateFlow<ActionStatus?> = _receptionDocsStatus.asStateFlow()
    val receptionDocsError: StateFlow<String?> = _receptionDocsError.asStateFlow()
    val receptionDocs: StateFlow<List<ReceptionDocumentEntity>?> = _receptionDocs.asStateFlow()
    val isRepeat: StateFlow<Boolean> = _isRepeat.asStateFlow()
    val isCancelRequestSuccess: StateFlow<Boolean?> = _cancelSuccess.asStateFlow()

    /**
     * Read once when the view model is built, so a later change to the setting has no effect on
     * this instance.
     */
    private val useQuestionary: Boolean = SettingsManager.getBooleanOption(
        application,
        SettingType.UseQuestionary
    )

    private val _questionnaires =
        MutableStateFlow<List<Questionary>>(emptyList())

    private val _completedForms =
        MutableStateFlow<List<CompletedFormInfo>>(emptyList())

    private val _isQuestionnairesLoading =
        MutableStateFlow(false)

    private val _questionnairesError =
        MutableStateFlow<String?>(null)

    private val appContext: Application = application

    /**
     * Tags each questionnaire load. A coroutine writes results only while its captured id still
     * equals this field. Example: load 1 is running, the user switches reception and load 2 sets
     * the field to 2; when load 1 returns, 1 != 2, so it exits without touching the flows.
     */
    @Volatile
    private var questionnairesRequestId = 0

    val questionnaires = _questionnaires.asStateFlow()
    val completedForms = _completedForms.asStateFlow()
    val isQuestionnairesLoading = _isQuestionnairesLoading.asStateFlow()
    val questionnairesError = _questionnairesError.asStateFlow()

    fun setCurrentUser(user: UserDataModel) {
        _currentUser.update { user }
    }

    fun setCurrentReception(guid: String) {
        // The status triple is split below: first is the action status, second is the error text,
        // third is the repeat flag.
        val status = getDb().getReceptionSignStatus(guid);
        _currentGUID.update { guid }
        _receptionDocsStatus.update { status.first }
        _receptionDocsError.update { status.second }
        _isRepeat.update { status.third }
        _receptionDocs.update { getDb().getReceptionSignedDocuments(guid) }
        // Clears the cancel outcome and the questionnaire state, so the previous reception's
        // results are not shown while the new reception is read or loaded.
        _cancelSuccess.update { null }
        _isQuestionnairesLoading.update { false }
        _questionnaires.update { emptyList() }
        _completedForms.update { emptyList() }
        _questionnairesError.update { null }

        if (useQuestionary) {
            getQuestionnairesForCurrentReception()
        }
    }

    /**
     * Leaves the user, the questionnaire flows and the request counter untouched. A load still in
     * flight can therefore fill the questionnaire flows after a reset.
     */
    fun resetCurrentReception() {
        _currentGUID.update { null }
        _receptionDocsStatus.update { null }
        _receptionDocsError.update { null }
        _receptionDocs.update { null }
        _isRepeat.update { false }
        _cancelSuccess.update { null }
    }

    fun getQuestionnairesForCurrentReception() {
        val guid = _currentGUID.value
        val user = _currentUser.value

        if (guid == null || user == null) return

        // The counter is incremented before the launch, so any older coroutine sees a mismatch
        // from this point on.
        val requestId = ++questionnairesRequestId

        getScope().launch {
            try {
                val phone = getMainUserPhone()
                val barcode = getUserBarcode(user.PatientId)

                _questionnairesError.update { null }

                _isQuestionnairesLoading.update { true }
                // Загрузка списка анкет
                val questionnairesResult =
                    getService().getQuestionnairesListForReception(
                        QuestionnairesListForReceptionRequest(
                            medorgId = getMedorgId(),
                            barcode = barcode,
                            phone = phone,
                            recordGUID = guid
                        )
                    )

                // Checked after each network call, because the reception may have changed while
                // the call was suspended.
                if (requestId != questionnairesRequestId) return@launch

                _questionnaires.update {
                    questionnairesResult.questionnaires
                }

                // Загрузка ранее заполненных анкет
                val formsResult = getService().getCompletedFormsForReception(
                    CompletedFormsForReceptionRequest(
                        medorgId = getMedorgId(),
                        barcode = barcode,
                        phone = phone,
                        recordGUID = guid
                    )
                )

                // Keeps the newest form for each questionary. Sorting by input date ascending
                // means associateBy keeps the last, latest entry per key. Example: forms dated 1
                // May and 3 May for questionary 7 leave only the 3 May form. The result is then
                // ordered by questionaryId.
                val lastFilledForms =
                    formsResult.completedForms
                        .sortedBy { DateTimeHelper.fromString(it.inputDate).toDate() }
                        .associateBy { it.questionaryId }
                        .values
                        .sortedBy { it.questionaryId }

                if (requestId != questionnairesRequestId) return@launch

                _completedForms.update {
                    lastFilledForms
                }

            } catch (e: Exception) {
                // Errors from an outdated load are dropped. localizedMessage can be null, which
                // leaves the error flow empty.
                if (requestId == questionnairesRequestId) {
                    _questionnairesError.update {
                        e.localizedMessage
                    }
                }
            } finally {
                // Only the current request clears the loading flag, so an older load finishing
                // cannot hide the indicator of a newer one.
                if (requestId == questionnairesRequestId) {
                    _isQuestionnairesLoading.update { false }
                }
            }
        }
    }

    /**
     * Returns without calling either callback when no reception or user is set. The phone is taken
     * from the database's main user rather than the current user. Any exception is stored in
     * _reviewError and its text is passed to onErrorCallback.
     */
    fun sendReview(
        rating: Int,
        review: String?,
        onSuccessCallback: () -> Unit = {},
        onErrorCallback: (String) -> Unit = {}
    ) {
        if (_currentGUID.value == null || _currentUser.value == null) {
            return
        }

        getScope().launch {
            try {
                getService().setReceptionReview(
                    SetReviewRequest(
                        medorgId = getMedorgId(),
                        barcode = getUserBarcode(_currentUser.value!!.PatientId),
                        phone = getDb().getMainUser().Phone,
                        recordGUID = _currentGUID.value!!,
                        rating = rating,
                        review = review
                    )
                )

                onSuccessCallback.invoke()
            } catch (e: Exception) {
                // toString turns a missing message into the text "null", so the !! on the next
                // line does not throw.
                _reviewError.update { e.message.toString() }
                onErrorCallback.invoke(_reviewError.value!!)
            }
        }
    }

    /**
     * Ignores null intents. Any other delivered intent re-reads the current reception from the
     * database.
     */
    private val signReceptionResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }

            reloadCurrentReception()
        }
    }

    init {
        val filter = IntentFilter()
        filter.addAction("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
        filter.addAction("ru.jalnezo.reception_record")

        // Registered on the Application with RECEIVER_NOT_EXPORTED, so broadcasts from other apps
        // are not delivered. The registration lives until onCleared removes it.
        ContextCompat.registerReceiver(
            application,
            signReceptionResultReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        // Must use the same context the receiver was registered on. Without this call the
        // Application would keep the receiver, and the view model with it, alive.
        appContext.unregisterReceiver(signReceptionResultReceiver)
        super.onCleared()
    }

    /**
     * Returns null when the branch is not found, has no phone, or the database read throws.
     */
    fun getClinicPhone(record: ReceptionRecord): String? {
        try {
            return getDb().ReadClinicBranch(record.medorgId, record.branchId)?.phone
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Runs the full setCurrentReception again, which clears the questionnaire state and restarts
     * its load when the setting is on.
     */
    fun reloadCurrentReception() {
        if (_currentGUID.value != null) {
            val guid = _currentGUID.value!!
            setCurrentReception(guid)
        }
    }

    fun cancelCurrentReception() {
        val guid = _currentGUID.value
        if (guid == null) {
            return
        }

        // Cleared before launching, so observers see only the true or false result of this
        // attempt.
        _cancelSuccess.update { null }

        getScope().launch {
            try {
                // Every failure inside the try, including a missing current user, ends with
                // _cancelSuccess set to false.
                val userBarcode = getUserBarcode(_currentUser.value!!.PatientId)

                val result = getService().cancelReception(
                    CancelRecordRequest(
                        medorgId = getMedorgId(),
                        barcode = userBarcode,
                        phone = _currentUser.value!!.Phone,
                        recordGUID = guid
                    )
                )

                // Records the returned action GUID in ActionsService as a cancel request for this
                // record. Success is set only after this step, so a failure in the registration
                // also reports false.
                actionsModel.registerAction(
                    result.actionGUID,
                    userBarcode,
                    PatientActionType.cancel_record_request,
                    guid
                )

                _cancelSuccess.update { true }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to cancel record: $e")
                _cancelSuccess.update { false }
            }
        }
    }
}
