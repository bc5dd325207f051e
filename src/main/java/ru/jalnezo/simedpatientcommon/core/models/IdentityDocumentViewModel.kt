/*
 * Keeps one patient's identity document, IIAN, send status and error text, read from the local
 * database and exposed as read-only state flows. setCurrentUser loads all of them.
 * setIdentityDocument saves a new document locally, marks it Sent and posts it to the server in a
 * coroutine. On success it registers the returned action; on failure it stores an error status and
 * broadcasts an error. A receiver registered in init listens for the result broadcast, reloads the
 * patient and passes the status to the listener set through setIdentityDocumentResultListener, and
 * onCleared unregisters it. setCurrentUser must run before setIdentityDocument, which reads the
 * current user with !!.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ErrorMessage
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class IdentityDocumentViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Shared instance from getInstance; here it only registers the action GUID that the server
     * returns for the sent document.
     */
    private val actionsModel: ActionsService = ActionsService.getInstance()

    private val TAG = "IdentityDocumentModel"
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserDocError = MutableStateFlow<String?>(null)
    private val _currentUserIIAN = MutableStateFlow<String?>(null)
    /**
     * Only the most recently set listener is called, and only by the result receiver; null means
     * nobody is notified.
     */
    private val _identityDocCallback = MutableStateFlow<((status: ActionStatus) -> Unit)?>(null)

    val currentUser: StateFlow<UserDataModel?> = _currentUser.asStateFlow()
    val currentUserIdentityDoc: StateFlow<IdentityDocument?> = _currentUserDoc.asStateFlow()
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> = _currentUserDocStatus.asStateFlow()
    val currentUserIdentityDocError: StateFlow<String?> = _currentUserDocError.asStateFlow()
    val currentUserIIAN: StateFlow<String?> = _currentUserIIAN.asStateFlow()

    val identityDocumentCallback: StateFlow<((status: ActionStatus) -> Unit)?> = _identityDocCallback.asStateFlow()

    /**
     * Read once when the view model is built, for the current medorgId.
     */
    val legalAge = SettingsManager.getIntOption(application, medorgId, SettingType.MaxAgeForLegalPersonNeeded)

    /**
     * Both database reads return pairs: the document pair holds the document and the IIAN, and the
     * status pair holds the status and the error text. Every flow is overwritten, so any in-memory
     * status is replaced by the stored one.
     */
    fun setCurrentUser(userId: Int) {
        val doc = db.getUserIdentityDocument(userId)
        val status = db.getUserIdentityDocumentStatus(userId)

        _currentUser.value = db.ReadPatient(userId)
        _currentUserDoc.value = doc.first
        _currentUserIIAN.value = doc.second
        _currentUserDocStatus.value = status.first
        _currentUserDocError.value = status.second
    }

    fun setIdentityDocument(document: IdentityDocument, iian: String) {
        // docTypeName is filled from the string resource for docType; the !! throws if getTextId
        // returns null for that type.
        val doc = document.copy(docTypeName = getApplication<Application>().resources.getString(IdentityDocumentType.getTextId(document.docType)!!))
        // Throws if setCurrentUser was not called first or found no patient.
        val userId = _currentUser.value!!.PatientId

        // The local save comes first, and the network request is sent only if it succeeds; the
        // status is set to Sent before the server has answered.
        if (db.setIdentityDocument(userId, doc, iian)) {
            _currentUserDoc.value = doc
            _currentUserIIAN.value = iian
            _currentUserDocStatus.value = ActionStatus.Sent
            _currentUserDocError.value = null

            // The barcode is taken before the launch, so the coroutine keeps using this patient's
            // barcode even if the current user changes meanwhile.
            val userBarcode = getUserBarcode(_currentUser.value!!.PatientId)

            scope.launch {
                try {
                    val response =
                        service.sendClientIdentityData(
                            SendIdentityDataRequest(
                                medorgId,
                                userBarcode,
                                db.mainUser.Phone,
                                iian.ifEmpty { null },
                                null,
                                doc.toRequest()
                            )
                        )
                    // On success the status stays Sent here; it changes only when the result
                    // broadcast makes the receiver reload it from the database.
                    actionsModel.registerAction(
                        response.actionGUID,
                        userBarcode,
                        PatientActionType.send_identity_data_request
                    )

                } catch (ex: HttpException) {
                    // Only a 400 body is parsed as ErrorMessage, and a missing body becomes an
                    // empty string for the parser. For example, a 500 takes the else branch, gives
                    // null, and ends as InternalError with the generic text.
                    val errorMessage = when (ex.code()) {
                        400 -> {
                            val errorResponse =
                                JsonHelper<ErrorMessage>().ImportFromJSON(
                                    ex.response()?.errorBody()?.string().orEmpty(),
                                    ErrorMessage::class.java
                                )
                            errorResponse?.message
                        }

                        else -> null
                    }

                    // A readable server message gives Error with that message; otherwise the
                    // status is InternalError with a localized generic message.
                    if (errorMessage != null) {
                        _currentUserDocStatus.value = ActionStatus.Error
                        _currentUserDocError.value = errorMessage
                    } else {
                        _currentUserDocStatus.value = ActionStatus.InternalError
                        _currentUserDocError.value =
                            getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)
                    }

                    // The error is stored so that a later setCurrentUser or a receiver reload
                    // shows the same status instead of Sent.
                    db.setUserIdentityDocumentStatus(
                        userId,
                        _currentUserDocStatus.value,
                        _currentUserDocError.value
                    )
                    sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")

                } catch (ex: Exception) {
                    // Any other failure, such as a network or conversion error, is handled like an
                    // HTTP error with no readable message.
                    _currentUserDocStatus.value = ActionStatus.InternalError
                    _currentUserDocError.value =
                        getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)

                    db.setUserIdentityDocumentStatus(
                        userId,
                        _currentUserDocStatus.value,
                        _currentUserDocError.value
                    )
                    sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
                }
            }
        } else {
            // The local save failed, so no request is made and the error text is cleared;
            // observers get InternalError with a null message.
            _currentUserDocStatus.value = ActionStatus.InternalError
            _currentUserDocError.value = null
            sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
        }
    }

    fun setIdentityDocumentResultListener(callback: ((status: ActionStatus) -> Unit)?) {
        _identityDocCallback.value = callback
    }

    private val idResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadUserData()
            // A null status is reported to the listener as Invalid.
            identityDocumentCallback.value?.invoke(currentUserIdentityDocStatus.value ?: ActionStatus.Invalid)
        }
    }

    /**
     * Does nothing when no user has been set.
     */
    private fun reloadUserData() {
        currentUser.value?.let {
            setCurrentUser(it.PatientId)
        }
    }

    init {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside this app.
        ContextCompat.registerReceiver(
            application,
            idResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The receiver is registered on the application context, so it must be removed here, or the
     * application would keep calling into a cleared view model.
     */
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(idResultReceiver)
        super.onCleared()
    }
}
