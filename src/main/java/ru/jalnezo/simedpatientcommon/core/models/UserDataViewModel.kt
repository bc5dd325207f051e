/*
 * Holds the patient list and three user selections (main, active and current) as state flows for
 * the UI. Values come from the local database, and the client card service fills in what the
 * database lacks. init() loads the main user, makes it active and calls update(), which reads all
 * patients, marks their authorization and then refreshes the current user through reloadUserData()
 * and setCurrentUser(). Contract and EGISZ documents are first requested and then signed with a
 * code; signing registers the returned action GUID and stores it, and later broadcasts trigger the
 * receivers, which reload the state. registerReceivers() must run before those broadcasts arrive,
 * and unregisterReceivers() undoes it.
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
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.EGISZRefusalRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.RegisterDeviceRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequestType
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequestType
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService

/**
 * The main user is the representative in requests and supplies the phone sent with most service
 * calls. The active user drives the active* flows and the database selection. The current user is
 * the one whose identity document, contract and EGISZ details are shown in the current* flows.
 */
class UserDataViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Together with the loaded contract text, this lets requestContractForCurrentUser skip a
     * repeat request for the same type. setCurrentUser resets it, so a newly selected user always
     * gets a fresh request.
     */
    private var _lastRequestedContractType: SignDocumentType? = null
    private val TAG = "UserDataModel"

    /**
     * Receives the action GUIDs returned by the signing calls, together with the patient barcode
     * and action type.
     */
    private val actionsModel: ActionsService = ActionsService.getInstance()

    private val _users = MutableStateFlow<List<UserDataModel>>(emptyList())
    /**
     * Set by setCurrentUser from _users, so it becomes null when the id is not in the loaded list.
     */
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)

    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserDocError = MutableStateFlow<String?>(null)
    private val _currentUserIIAN = MutableStateFlow<String?>(null)

    private val _mainUser = MutableStateFlow<UserDataModel?>(null)
    private val _activeUser = MutableStateFlow<UserDataModel?>(null)
    private val _activeUserIdentityDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _activeUserIdentityDocStatus = MutableStateFlow<ActionStatus?>(null)
    /**
     * Null means the state is not known yet. reloadActiveUser sets it directly, or later from a
     * coroutine when no local contract status exists.
     */
    private val _activeUserIsContractSigned = MutableStateFlow<Boolean?>(null)
    /**
     * Set to true by several methods but back to false only by reloadMainUser, when the client
     * card is missing or unsigned.
     */
    private val _isIdentityDocBannerHidden = MutableStateFlow(false)

    /**
     * First derived from the local contract status being Success, then overwritten by the
     * service's contractSigned answer if setCurrentUser goes on to query it.
     */
    private val _isCurrentUserContractSigned = MutableStateFlow<Boolean?>(null)
    private val _currentUserContractText = MutableStateFlow<DocumentData?>(null)
    private val _currentUserContractTextError = MutableStateFlow<String?>(null)
    private val _currentUserContractStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserContractFileStatus = MutableStateFlow<ReceptionDocumentStatus?>(null)
    private val _currentUserContractError = MutableStateFlow<String?>(null)
    /**
     * Filled only while the contract file status is Success; otherwise null.
     */
    private val _currentUserContracts = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _currentUserContractEndDate = MutableStateFlow<String?>(null)

    /**
     * Null means unknown. The service value is adopted and persisted only while this is still
     * null.
     */
    private val _currentUserSendToEGISZ = MutableStateFlow<Boolean?>(null)
    private val _currentUserEGISZStatus = MutableStateFlow<UserEGISZStatus?>(null)
    private val _currentUserEGISZFiles = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _currentUserEGISZFileStatus = MutableStateFlow<ReceptionDocumentStatus?>(null)

    /**
     * Users whose getAge() is below this value are signed for by the main user as representative.
     * Example: with 18, a 17-year-old gets representative info and barcode, while an 18-year-old
     * signs with their own barcode.
     */
    val legalAge: Int
    /**
     * Read once at construction for this medorgId. Nothing in this class reads it again.
     */
    val isContractSigningEnabled: Boolean

    init {
        legalAge = SettingsManager.getIntOption(
            application,
            medorgId,
            SettingType.MaxAgeForLegalPersonNeeded
        )
        isContractSigningEnabled = SettingsManager.getBooleanOption(
            application,
            medorgId,
            SettingType.UseLongPersonContract
        )
    }

    // Broadcast Receiver for Identity Document results
    private val idResultReceiver = object : BroadcastReceiver() {
        // An identity document result can change the current user, the active user and the main
        // user's banner, so all three are refreshed.
        override fun onReceive(context: Context, intent: Intent?) {
            reloadUserData()
            reloadActiveUser()
            updateIdentityDocBanner()
        }
    }

    private val idErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // On an identity document error only the current user's flows are refreshed; the
            // active user's flows keep their values.
            reloadUserData()
        }
    }

    // Broadcast Receiver for Contract results
    private val contractResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Bundle.getInt returns 0 when the key is absent, so patientId is null only when the
            // intent or its extras are null. Extras without the key lead to
            // updateSendToEGISZForUser(0).
            val patientId = intent?.extras?.getInt("ARG_PATIENT_ID")
            if (patientId == null) {
                reloadUserData()
                reloadActiveUser()
            } else {
                // Launched because updateSendToEGISZForUser suspends. The reloads run after it so
                // that setCurrentUser reads the sendToEGISZ value it just stored.
                getScope().launch {
                    updateSendToEGISZForUser(patientId)
                    reloadUserData()
                    reloadActiveUser()
                }
            }
        }
    }

    private val contractFileResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The loaded file id is compared with both contract file GUIDs of the current user;
            // only a match triggers a reload. If a database lookup throws, the state stays
            // unchanged.
            val id = intent?.extras?.getString("id")
            _currentUser.value?.let {
                try {
                    if (id == getDb().getUserContractFileGUID(it.PatientId) ||
                        id == getDb().getUserEGISZContractFileGUID(it.PatientId)) {
                        reloadUserData()
                    }
                } catch (ex: Exception) {}
            }
        }
    }

    private val userAuthorizationReceiver = object : BroadcastReceiver() {
        // An authorization change can add or remove barcodes, so update() re-reads the patients
        // and their IsAuthorized flags.
        override fun onReceive(context: Context, intent: Intent?) {update()}
    }

    private val paymentResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Comparing with true covers a null intent, and after that check the intent is known
            // to be non-null. A missing userId becomes -1, which signContractForUser looks up in
            // _users like any other id.
            val doSignContract = intent?.getBooleanExtra("signContract", false) == true
            if (doSignContract) {
                signContractAfterPayment(intent.getIntExtra("userId", -1), intent.getStringExtra("code") ?: "")
            }
        }
    }

    // Public StateFlows
    val users: StateFlow<List<UserDataModel>> = _users.asStateFlow()
    /**
     * Read-only views of the private flows; only this class writes to them.
     */
    val currentUser: StateFlow<UserDataModel?> = _currentUser.asStateFlow()
    val mainUser: StateFlow<UserDataModel?> = _mainUser.asStateFlow()
    val activeUser: StateFlow<UserDataModel?> = _activeUser.asStateFlow()

    val activeUserIdentityDocument: StateFlow<IdentityDocument?> =
        _activeUserIdentityDoc.asStateFlow()
    val activeUserIdentityDocumentStatus: StateFlow<ActionStatus?> =
        _activeUserIdentityDocStatus.asStateFlow()
    val activeUserIsContractSigned: StateFlow<Boolean?> =
        _activeUserIsContractSigned.asStateFlow()

    val currentUserIdentityDoc: StateFlow<IdentityDocument?> =
        _currentUserDoc.asStateFlow()
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> =
        _currentUserDocStatus.asStateFlow()
    val currentUserIdentityDocError: StateFlow<String?> =
        _currentUserDocError.asStateFlow()
    val currentUserIIAN: StateFlow<String?> =
        _currentUserIIAN.asStateFlow()
    val currentUserContractText: StateFlow<DocumentData?> =
        _currentUserContractText.asStateFlow()
    val currentUserContractTextError: StateFlow<String?> =
        _currentUserContractTextError.asStateFlow()
    val currentUserContractStatus: StateFlow<ActionStatus?> =
        _currentUserContractStatus.asStateFlow()
    val currentUserContractFileStatus: StateFlow<ReceptionDocumentStatus?> =
        _currentUserContractFileStatus.asStateFlow()
    val currentUserContractError: StateFlow<String?> =
        _currentUserContractError.asStateFlow()
    val isCurrentUserContractSigned: StateFlow<Boolean?> =
        _isCurrentUserContractSigned.asStateFlow()
    val currentUserContracts: StateFlow<List<ReceptionDocumentEntity>?> =
        _currentUserContracts.asStateFlow()
    val currentUserContractEndDate: StateFlow<String?> =
        _currentUserContractEndDate.asStateFlow()

    val currentUserSendToEGISZ: StateFlow<Boolean?> =
        _currentUserSendToEGISZ.asStateFlow()
    val currentUserEGISZStatus: StateFlow<UserEGISZStatus?> =
        _currentUserEGISZStatus.asStateFlow()
    val currentUserEGISZFiles: StateFlow<List<ReceptionDocumentEntity>?> =
        _currentUserEGISZFiles.asStateFlow()
    val currentUserEGISZFileStatus: StateFlow<ReceptionDocumentStatus?> =
        _currentUserEGISZFileStatus.asStateFlow()

    val isIdentityDocBannerHidden: StateFlow<Boolean> =
        _isIdentityDocBannerHidden.asStateFlow()

    /**
     * Does nothing when the database has no main user, leaving every flow empty. The order
     * matters: _mainUser must be set before reloadMainUser, _activeUser before reloadActiveUser
     * (which dereferences it), and the database selection before update().
     */
    fun init() {
        _mainUser.value = db.getMainUser() ?: return

        reloadMainUser()

        _activeUser.value = _mainUser.value
        // The active user holds the same instance as the main user, so this flag is set on both. A
        // user counts as authorized when its barcode is non-empty.
        _activeUser.value!!.IsAuthorized = getUserBarcode(_mainUser.value!!.PatientId).isNotEmpty()
        reloadActiveUser()

        setDatabaseCurrentUser(_activeUser.value!!.PatientId)
        update()
    }

    /**
     * When the database returns no patients, the previous list stays in place and reloadUserData
     * is skipped.
     */
    fun update() {
        val selectedUsers = db.ReadPatients().toList()
        if (selectedUsers.isNotEmpty()) {
            _users.value = selectedUsers.map {
                val barcode = db.getUserBarcode(medorgId, it.PatientId)
                // Each patient object is mutated in place and reused in the new list. A null or
                // empty barcode counts as not authorized.
                it.IsAuthorized = barcode != null && barcode.isNotEmpty()
                it
            }
            reloadUserData()
        }
    }

    fun hideIdentityDocBanner() {
        _isIdentityDocBannerHidden.value = true
    }

    /**
     * Can only hide the banner, and only once the main user has a stored identity document.
     */
    fun updateIdentityDocBanner() {
        if (db.getUserIdentityDocument(_mainUser.value!!.PatientId).first != null) {
            _isIdentityDocBannerHidden.value = true
        }
    }

    /**
     * The banner is hidden at once if the main user has a stored identity document or a Success
     * contract status. Otherwise the service decides: signed hides it, while unsigned or a failed
     * call (null info) shows it.
     */
    fun reloadMainUser() {
        val mainUser = _mainUser.value ?: return

        val identityDocument = db.getUserIdentityDocument(mainUser.PatientId).first
        val contractStatus = db.getUserContractStatus(mainUser.PatientId).first

        if (identityDocument == null && contractStatus != ActionStatus.Success) {
            getScope().launch {
                val info = getUserClientCardInfo(mainUser.PatientId)
                _isIdentityDocBannerHidden.value = info != null && info.contractSigned
            }
        } else {
            _isIdentityDocBannerHidden.value = true
        }
    }

    /**
     * Ignores null, negative ids and the id that is already active. An id missing from _users
     * falls back to the main user. The database selection and token registration happen before the
     * flow changes, and reloadActiveUser then reads the new value.
     */
    fun setActiveUser(userId: Int?) {
        if (userId != null && userId >= 0 && _activeUser.value?.PatientId != userId) {
            val user = _users.value.firstOrNull { it.PatientId == userId } ?: _mainUser.value!!
            setDatabaseCurrentUser(user.PatientId)
            _activeUser.value = user
            reloadActiveUser()
        }
    }

    fun getActiveUserBarcode(): String {
        return getUserBarcode(_activeUser.value!!.PatientId)
    }

    fun getActiveUserPhone(): String {
        // Family members get the main user's phone in addFamilyMember, so the active user's phone
        // is taken from the main user.
        return _mainUser.value!!.Phone
    }

    /**
     * Any exception, whether from the network or the barcode lookup, is reported as not signed.
     */
    suspend fun isUserContractSigned(user: UserDataModel): Boolean {
        return try {
            val contractInfo =
                getService().getClientCardInfo(
                    GetClientCardInfoRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        _mainUser.value!!.Phone
                    )
                )
            contractInfo.contractSigned
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Returns null on any exception; callers treat null as "unknown or unsigned".
     */
    suspend fun getUserClientCardInfo(userId: Int): GetClientCardInfoResponse? {
        return try {
            getService().getClientCardInfo(
                GetClientCardInfoRequest(
                    medorgId,
                    getUserBarcode(userId),
                    getMainUserPhone()
                )
            )
        } catch (ex: Exception) {
            null
        }
    }

    suspend fun getActiveUserClientCardInfo(): GetClientCardInfoResponse? {
        return if (_activeUser.value == null) null else getUserClientCardInfo(_activeUser.value!!.PatientId)
    }

    /**
     * Three cases: a local Success status means signed; no local status means the service is asked
     * in a coroutine with the user captured now; any other status, such as Sent or Error, means
     * not signed.
     */
    fun reloadActiveUser() {
        val userId = _activeUser.value!!.PatientId
        _activeUserIdentityDoc.value = db.getUserIdentityDocument(userId).first
        _activeUserIdentityDocStatus.value = db.getUserIdentityDocumentStatus(userId).first
        val contractStatus = db.getUserContractStatus(userId).first
        if (contractStatus == ActionStatus.Success) {
            _activeUserIsContractSigned.value = true
        } else if (contractStatus == null && _activeUser.value != null) {
            val user = _activeUser.value!!
            getScope().launch {
                _activeUserIsContractSigned.value = isUserContractSigned(user)
            }
        } else {
            _activeUserIsContractSigned.value = false
        }
    }

    /**
     * The main user is persisted first and then re-read from the database before becoming active.
     * setActiveUser does nothing if this user is already active. Any stored identity document
     * status for the new main user hides the banner.
     */
    fun setMainUser(userId: Int?) {
        if (userId != null) {
            db.setMainUser(userId)
            _mainUser.value = db.getMainUser()
            setActiveUser(userId)

            if (!_isIdentityDocBannerHidden.value && getMainUserIdentityDocStatus() != null) {
                _isIdentityDocBannerHidden.value = true
            }
        }
    }

    fun getMainUserIdentityDocStatus(): ActionStatus? {
        return db.getUserIdentityDocumentStatus(_mainUser.value!!.PatientId).first
    }

    override fun getMainUserBarcode(): String {
        return getUserBarcode(_mainUser.value!!.PatientId)
    }

    /**
     * Rebuilds every current* flow from the database for this user. The database triples carry the
     * status, the error and (for contracts) the end date. The cached contract text is cleared so
     * the next requestContractForCurrentUser fetches anew. The service is skipped only when
     * sendToEGISZ is known locally and the contract status is Success.
     */
    fun setCurrentUser(userId: Int?) {
        if (userId == null) {
            return
        }

        _currentUser.value = _users.value.firstOrNull { it.PatientId == userId }
        val userDocData = db.getUserIdentityDocument(userId)
        val userIdStatusData = db.getUserIdentityDocumentStatus(userId)
        val userContractStatus = db.getUserContractStatus(userId)

        // The identity document pair gives the document first and the IIAN value second.
        _currentUserDoc.value = userDocData?.first
        _currentUserIIAN.value = userDocData?.second

        _currentUserDocStatus.value = userIdStatusData.first
        _currentUserDocError.value = userIdStatusData.second

        _currentUserContractText.value = null
        _currentUserContractTextError.value = null
        _lastRequestedContractType = null
        _currentUserContractStatus.value = userContractStatus.first
        _currentUserContractError.value = userContractStatus.second
        _currentUserContractEndDate.value = userContractStatus.third
        _currentUserContractFileStatus.value = db.getUserContractFileStatus(userId)

        _currentUserSendToEGISZ.value = db.getUserSendToEGISZ(userId)

        val userEgiszContractStatus = db.getUserEGISZContractStatus(userId)
        // A null value means no EGISZ contract is stored for this user, so all three EGISZ flows
        // are cleared together.
        if (userEgiszContractStatus == null) {
            _currentUserEGISZStatus.value = null
            _currentUserEGISZFileStatus.value = null
            _currentUserEGISZFiles.value = null
        } else {
            _currentUserEGISZStatus.value = userEgiszContractStatus
            // This file status is looked up by the EGISZ contract's guid, while the plain
            // contract's status above is looked up by user id.
            _currentUserEGISZFileStatus.value = db.getUserContractFileStatus(userEgiszContractStatus.guid)
            _currentUserEGISZFiles.value = db.getUserContractFiles(userId, userEgiszContractStatus.type)
        }

        _isCurrentUserContractSigned.value = userContractStatus.first == ActionStatus.Success

        // Example: a file status of Success loads the Contract files, while Loading or Error
        // leaves the list null.
        _currentUserContracts.value = if (_currentUserContractFileStatus.value == ReceptionDocumentStatus.Success)
            db.getUserContractFiles(userId, SignDocumentType.Contract) else null

        // With both values known locally, no service call is made.
        if (_currentUserSendToEGISZ.value != null && userContractStatus.first == ActionStatus.Success) {
            return
        }

        // check contract status
        getScope().launch {
            try {
                val contractInfo =
                    getService().getClientCardInfo(
                        GetClientCardInfoRequest(
                            medorgId,
                            getUserBarcode(userId),
                            _mainUser.value!!.Phone
                        )
                    )
                // The answer is dropped if another user was selected while it was loading.
                if (_currentUser.value != null && _currentUser.value!!.PatientId != userId) {
                    return@launch
                }
                // The service answer overrides the locally derived signed flag and end date.
                _isCurrentUserContractSigned.value = contractInfo.contractSigned
                _currentUserContractEndDate.value = contractInfo.contractEndDate

                // The service value is taken only when none is stored, and it is persisted so the
                // next call can take the early return.
                if (contractInfo.sendToEGISZ != null && _currentUserSendToEGISZ.value == null) {
                    _currentUserSendToEGISZ.value = contractInfo.sendToEGISZ
                    db.setUserSendToEGISZ(userId, contractInfo.sendToEGISZ)
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to fetch client card info: $ex")
            }
        }
    }

    /**
     * The role is written to the database first. A cloned user then replaces the old instance in
     * both _currentUser and the matching _users entry.
     */
    fun setCurrentUserRole(role: FamilyRole) {
        db.setPatientRole(_currentUser.value!!.PatientId, role.type)
        val updatedUser = _currentUser.value!!.clone().apply { Role = role.type }
        _currentUser.update { updatedUser }
        _users.update { list -> list.map { if (it.PatientId == _currentUser.value!!.PatientId) updatedUser else it } }
    }

    /**
     * Skips the call only when text is loaded and the same type was last requested. Clearing the
     * text and error before launching leaves both null while the request runs.
     */
    fun requestContractForCurrentUser(type: SignDocumentType) {
        if (_currentUserContractText.value != null && _lastRequestedContractType == type) {
            return
        }

        _lastRequestedContractType = type
        _currentUserContractTextError.value = null
        _currentUserContractText.value = null
        getScope().launch {
            try {
                val user = _currentUser.value!!
                val userBarcode = getUserBarcode(user.PatientId)
                val userInfo = PersonInfo(
                    surname = user.Surname,
                    name = user.Name,
                    patronimic = user.Patronymic,
                    bornDate = user.getBirthdateString(),
                    sex = user.getSexString(),
                    barcode = userBarcode,
                    identityDocument = _currentUserDoc.value!!.toRequest()
                )

                val representative = _mainUser.value!!
                // Only users below legalAge carry representative info, built from the main user
                // and the main user's stored identity document.
                val representativeInfo = if (user.getAge() < legalAge) {
                    PersonInfo(
                        surname = representative.Surname,
                        name = representative.Name,
                        patronimic = representative.Patronymic,
                        bornDate = representative.getBirthdateString(),
                        sex = representative.getSexString(),
                        barcode = getUserBarcode(representative.PatientId),
                        identityDocument = (db.getUserIdentityDocument(representative.PatientId).first as IdentityDocument).toRequest()
                    )
                } else {
                    null
                }


                // Both EGISZ types use the same endpoint and differ only in the refusal versus
                // agreement request type.
                val document = when (type) {
                    SignDocumentType.Contract -> getService().requestPersonContract(
                        PersonContractRequest(medorgId, userBarcode, representative.Phone, userInfo, representativeInfo)).document

                    SignDocumentType.EGISZRefusal -> getService().requestEGISZContract(
                        EGISZRefusalRequest(medorgId, userBarcode, representative.Phone, EGISZRefusalRequest.RequestType.refusal.type, userInfo, representativeInfo)).document

                    SignDocumentType.EGISZConsent -> getService().requestEGISZContract(
                        EGISZRefusalRequest(medorgId, userBarcode, representative.Phone, EGISZRefusalRequest.RequestType.agreement.type, userInfo, representativeInfo)
                    ).document
                }
                _currentUserContractText.update { document }
            } catch (ex: Exception) {
                Log.e(TAG, "Unable to get contract: $ex")
                // Only a failed Contract request marks the contract status as Error, but every
                // type sets both error flows.
                if (type == SignDocumentType.Contract) {
                    _currentUserContractStatus.value = ActionStatus.Error
                }
                _currentUserContractError.value = "Невозможно запросить договор. Пожалуйста, повторите попытку позднее."
                _currentUserContractTextError.value = ex.message ?: ex.toString()
            }
        }
    }

    /**
     * Returns immediately when no current user exists. On success the action GUID is registered
     * and stored with no error; on failure a null GUID and the exception message are stored. In
     * both cases the finally block re-reads the EGISZ status from the database and clears the file
     * status.
     */
    fun signEGISZContractForCurrentUser(code: String, requestType: SignEGISZRefusalRequestType) {
        val user = _currentUser.value ?: return
        getScope().launch {
            try {
                val userBarcode = getUserBarcode(user.PatientId)
                val representative = _mainUser.value!!
                val representativeBarcode = getUserBarcode(representative.PatientId)

                val response = getService().signEGISZContract(SignEGISZRefusalRequest(
                    medorgId,
                    userBarcode,
                    _mainUser.value!!.Phone,
                    requestType.type,
                    code,
                    if (user.getAge() < legalAge) representativeBarcode else userBarcode
                ))
                actionsModel.registerAction(response.actionGUID, userBarcode, PatientActionType.sign_egisz_refusal_request)
                db.addUserEGISZContract(user.PatientId, response.actionGUID, null, requestType.toSignDocumentType())
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to sign egisz contract: ${ex.message}")
                db.addUserEGISZContract(user.PatientId, null, ex.message, requestType.toSignDocumentType())
            } finally {
                _currentUserEGISZStatus.value =  db.getUserEGISZContractStatus(user.PatientId)
                _currentUserEGISZFileStatus.value = null
            }
        }
    }

    /**
     * The user id is captured before launching. Success moves the contract to Sent, clears the end
     * date and the files, and sets the file status to Loading until a new file arrives; failure
     * sets Error and a message.
     */
    fun signContractForCurrentUser(code: String, requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign) {
        val userId = _currentUser.value!!.PatientId

        getScope().launch {
            if (signContractForUser(userId, code, requestType)) {
                _currentUserContractStatus.value = ActionStatus.Sent
                _currentUserContractError.value = null
                _currentUserContractEndDate.value = null
                _currentUserContracts.value = null
                _currentUserContractFileStatus.value = ReceptionDocumentStatus.Loading
            } else {
                _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value = "Невозможно запросить подписание договора. Пожалуйста, повторите попытку позднее."
            }
        }
    }

    /**
     * For the current user the full flow update runs. For any other user the signing runs in the
     * background, and reloadUserData then refreshes the current user's flows.
     */
    private fun signContractAfterPayment(userId: Int, code: String) {
        if (_currentUser.value != null && userId == _currentUser.value!!.PatientId) {
            signContractForCurrentUser(code)
        } else {
            getScope().launch {
                signContractForUser(userId, code)
                reloadUserData()
            }
        }
    }

    /**
     * Returns false without touching the database when the user is not in _users. Otherwise every
     * outcome is stored through addUserContract, with either the action GUID or an error text.
     */
    private suspend fun signContractForUser(userId: Int, code: String,
                                            requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign): Boolean {
        val user = _users.value.firstOrNull { it.PatientId == userId } ?: return false
        return try {
            val userBarcode = getUserBarcode(user.PatientId)
            val representative = _mainUser.value!!
            val representativeBarcode = getUserBarcode(representative.PatientId)

            val response = getService().signPersonContract(SignPersonDogovorRequest(
                medorgId,
                userBarcode,
                _mainUser.value!!.Phone,
                requestType.type,
                code,
                if (user.getAge() < legalAge) representativeBarcode else userBarcode
            ))
            actionsModel.registerAction(response.actionGUID, userBarcode, PatientActionType.sign_person_dogovor_request)
            db.addUserContract(user.PatientId, response.actionGUID, null)
            true
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to sign contract: $ex")
            db.addUserContract(user.PatientId, null, "Неизвестная ошибка")
            false
        }
    }

    /**
     * Re-requests the contract only when the service reports it signed but the local status is
     * missing, Invalid or InternalError, or the file failed to load. It passes the fixed code
     * "0000" with the request type.
     */
    fun updateContractForCurrentUser() {
        if ((_currentUserContractStatus.value == null || _currentUserContractStatus.value == ActionStatus.Invalid ||
                _currentUserContractStatus.value == ActionStatus.InternalError || _currentUserContractFileStatus.value == ReceptionDocumentStatus.Error)
            && _isCurrentUserContractSigned.value == true) {
            signContractForCurrentUser("0000", SignPersonDogovorRequestType.request)
        }
    }

    /**
     * When the client card info is null, the stored value is left unchanged.
     */
    internal suspend fun updateSendToEGISZForUser(userId: Int) {
        val ccInfo = getUserClientCardInfo(userId)
        if (ccInfo != null) {
            db.setUserSendToEGISZ(userId, ccInfo.sendToEGISZ)
        }
    }

    /**
     * Works on a clone, so the caller's object keeps its own phone. The member gets the main
     * user's phone marked as confirmed, and the returned id comes from the database insert.
     */
    fun addFamilyMember(user: UserDataModel): Int {
        val familyMember = user.clone().apply {
            Phone = _mainUser.value!!.Phone
            setPhoneConfirmed(true)
        }
        val userId = db.AddPatient(familyMember).PatientId

        update()

        return userId
    }

    /**
     * If the removed user was active, the active selection falls back to the main user. The
     * current user becomes the main user before update() refreshes the list and reloads the
     * current state.
     */
    fun removeCurrentFamilyMember() {
        getScope().launch {
            val userId = _currentUser.value!!.PatientId
            db.DeletePatientData(userId)
            if (userId == _activeUser.value!!.PatientId) {
                setActiveUser(_mainUser.value!!.PatientId)
            }
            _currentUser.value = _mainUser.value
            update()
        }
    }

    /**
     * Resets only the user selections and the list; the document, contract and EGISZ flows keep
     * their last values.
     */
    fun clear() {
        _mainUser.value = null
        _currentUser.value = null
        _activeUser.value = null
        _users.value = emptyList()
    }

    /**
     * Registers six receivers, all with RECEIVER_NOT_EXPORTED so that other apps cannot deliver to
     * them. The contract receiver handles both the contract and the EGISZ signing results.
     */
    override fun registerReceivers() {
        val context = getApplication<Application>()
        ContextCompat.registerReceiver(
            context, idResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context, contractResultReceiver,
            IntentFilter().apply {
                addAction("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT")
                addAction("ru.jalnezo.simedpatientcommon.SIGN_EGISZ_RESULT")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context, userAuthorizationReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULT_UPDATE_UI"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context, idErrorReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context, paymentResultReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        ContextCompat.registerReceiver(
            context, contractFileResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.FILE_LOADED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Unregisters the same six receivers that registerReceivers adds. Exceptions are caught and
     * ignored.
     */
    override fun unregisterReceivers() {
        try {
            val context = getApplication<Application>()
            context.unregisterReceiver(idResultReceiver)
            context.unregisterReceiver(idErrorReceiver)
            context.unregisterReceiver(contractResultReceiver)
            context.unregisterReceiver(contractFileResultReceiver)
            context.unregisterReceiver(userAuthorizationReceiver)
            context.unregisterReceiver(paymentResultReceiver)
        } catch (ex: Exception) {
        }
    }

    /**
     * Falls back to the main user when no current user is set, re-reading it from the database if
     * it is missing too.
     */
    fun reloadUserData() {
        if (_currentUser.value == null) {
            if (_mainUser.value == null) {
                _mainUser.value = db.getMainUser()
            }
            setCurrentUser(_mainUser.value!!.PatientId)
        } else {
            setCurrentUser(_currentUser.value!!.PatientId)
        }
    }

    /**
     * Deletes the patient's data and its authentication for the given clinic, then reloads the
     * list; the selections are not changed here.
     */
    fun removeUserAndAuthorization(clinicId: Int, patientId: Int) {
        db.DeletePatientData(patientId)
        db.DeleteAuthenticationInformation(clinicId, patientId)
        update()
    }

    /**
     * The database selection and push token registration always go together whenever the active
     * user changes.
     */
    private fun setDatabaseCurrentUser(patientId: Int) {
        db.SelectUser(patientId)
        registerFirebaseToken(patientId)
    }

    /**
     * Sends the device token with this patient's barcode and the main user's phone. Any failure,
     * including a null token, is only logged.
     */
    private fun registerFirebaseToken(patientId: Int) {
        getScope().launch {
            try {
                val context = getApplication<Application>()
                getService().registerDevice(RegisterDeviceRequest(
                    medorgId,
                    getUserBarcode(patientId),
                    getActiveUserPhone(),
                    FirebaseMessageService.getFirebaseToken(context)!!,
                    context.packageName
                ))
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to register firebase token: $ex")
            }
        }
    }

    /**
     * Compares the two ids, so it is also true when both users are null.
     */
    val isMainUserActive: Boolean
        get() = _mainUser.value?.PatientId == _activeUser.value?.PatientId
}
