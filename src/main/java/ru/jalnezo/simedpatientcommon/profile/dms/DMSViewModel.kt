/*
 * Backs the DMS policy screens: it sends a new policy to the server, merges the patient's policy
 * list from the local database and the server, deletes local policies and asks the server whether
 * an active policy exists. Each operation reports progress, results and errors through private
 * mutable state flows that are exposed read-only, so screens only observe them. sendDMS and
 * deleteDMS end by calling update, which reloads the list from the database and swaps
 * currentPolicy for the stored row with the same actionGuid.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Application
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.HasActiveDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class DMSViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Shared instance from ActionsService.getInstance(); it is used only to register the action
     * GUID that sendDMS gets back from the server.
     */
    private val actionsModel: ActionsService = ActionsService.getInstance()

    /**
     * The policy the detail screen shows. update replaces it with the database copy that has the
     * same actionGuid, and a successful deleteDMS clears it.
     */
    private val _currentPolicy = MutableStateFlow<InsurancePolicy?>(null)
    private val _isSendingData = MutableStateFlow(false)
    private val _sendDataError = MutableStateFlow<String?>(null)
    private val _dmsPolicies = MutableStateFlow<List<InsurancePolicy>>(emptyList())
    private val _isLoadingPolicies = MutableStateFlow(false)
    private val _dmsPoliciesError = MutableStateFlow<String?>(null)

    val isSendingData: StateFlow<Boolean> = _isSendingData.asStateFlow()
    val sendDataError: StateFlow<String?> = _sendDataError.asStateFlow()
    val isLoadingPolicies: StateFlow<Boolean> = _isLoadingPolicies.asStateFlow()
    val dmsPolicies: StateFlow<List<InsurancePolicy>> = _dmsPolicies.asStateFlow()
    val dmsPoliciesError: StateFlow<String?> = _dmsPoliciesError.asStateFlow()
    val currentPolicy: StateFlow<InsurancePolicy?> = _currentPolicy.asStateFlow()

    fun sendDMS(
        user: UserDataModel,
        company: InsuranceOrganization,
        number: String, startDate: String?, endDate: String?, image: ImageBitmap?
    ) {
        // Set before the coroutine starts so observers see the busy state at once; the outer
        // finally clears it on every path, including errors.
        _isSendingData.value = true
        getScope().launch {
            try {
                val userId = user.PatientId
                try {
                    val userBarcode = getUserBarcode(userId)
                    val service = getService()
                    // The image is encoded only when one is given. A null image sends a null body
                    // and, from the next line, a null file name.
                    val imgBase64: String? =
                        image?.let { imageBitmap -> ImageHelper.ImageToBase64(imageBitmap.asAndroidBitmap()) }

                    val imgFileName = if (image != null) "image.png" else null

                    val request = SendDMSPolicyRequest(getMedorgId(), userBarcode, user.Phone, company.id, number, startDate, endDate, imgBase64, imgFileName)
                    val response = service.sendDMSPolicy(request)
                    // The same response GUID becomes the local policy's actionGuid, which ties the
                    // registered action to the stored row.
                    actionsModel.registerAction(response.actionGUID, userBarcode, PatientActionType.send_dms_policy_request)

                    // Сразу добавить в базу и записать полис как текущий
                    val newPolicy = InsurancePolicy(
                        null,
                        response.actionGUID,
                        userId,
                        company,
                        number,
                        startDate,
                        endDate,
                        ActionStatus.Sent,
                        null
                    )
                    // The local row has a null server id and status Sent. The sync in
                    // getUserDMSPolicies marks missing policies only when their status is null or
                    // Success, so this row is left alone.
                    getDb().addDMSPolicy(newPolicy)
                    _currentPolicy.value = newPolicy

                    _sendDataError.value = null

                    // Re-reads the list and rebinds currentPolicy to the stored row found by
                    // actionGuid.
                    update(userId)
                }
                catch (ex: OutOfMemoryError){
                    _sendDataError.value = "изображение слишком большое"
                }
                catch (ex: Exception) {
                    // An exception with no message leaves sendDataError null.
                    _sendDataError.value = ex.message
                }
            }
            finally {
                _isSendingData.value = false
            }
        }
    }

    fun setCurrentPolicy(policy: InsurancePolicy?) {
        _currentPolicy.value = policy
    }

    fun getUserDMSPolicies(user: UserDataModel) {
        _isLoadingPolicies.value = true
        getScope().launch {
            try {
                try {
                    // Получаем полисы из базы
                    val localPolicyList = getDb().getDMSPolicies(user.PatientId)
                    // The cached list is published before the network call, so the screen still
                    // has data if the request fails.
                    _dmsPolicies.value = localPolicyList

                    // Запрос полисов с сервера
                    val service = getService()
                    val response = service.getUserDMSPolicies(
                        GetDMSPoliciesRequest(getMedorgId(), getUserBarcode(user.PatientId), user.Phone)
                    )
                    val remotePolicies = response.dmsPolicies

                    // Определяем, какие полисы уже есть в базе
                    val existingIds = localPolicyList.map { it.id }.toHashSet()

                    // Добавляем полисы, которых нет в базе
                    for (rPolicy in remotePolicies) {
                        // remove returns true only for ids that were stored locally. After the
                        // loop the set holds the local ids the server no longer returns. Example:
                        // local ids {1, 2}, remote ids {2, 3} gives policy 3 added and the set
                        // left as {1}.
                        if (!existingIds.remove(rPolicy.id)) {
                            // Полис отсутствует в базе, нужно добавить его
                            getDb().addDMSPolicy(
                                InsurancePolicy(
                                    rPolicy.id,
                                    UUID.randomUUID().toString(),
                                    user.PatientId,
                                    rPolicy.insuranceOrganization,
                                    rPolicy.number,
                                    rPolicy.beginDate,
                                    rPolicy.endDate,
                                    ActionStatus.Success,
                                    null
                                )
                            )
                            // A failure to store the organization is ignored, so one policy cannot
                            // stop the rest of the sync.
                            try {
                                getDb().addInsuranceOrganization(rPolicy.insuranceOrganization)
                            } catch (_: Exception) {
                            }
                        }
                    }

                    // Обрабатываем полисы, которые были удалены на сервере
                    for (missingId in existingIds) {
                        // Only rows with status null or Success are marked InternalError, so
                        // pending rows stay as they are. For a null id, only the first local row
                        // with a null id is checked.
                        localPolicyList.firstOrNull { it.id == missingId }?.let { policy ->
                            if (policy.status == null || policy.status == ActionStatus.Success) {
                                getDb().setDMSPolicyStatus(
                                    policy.actionGuid,
                                    ActionStatus.InternalError,
                                    "Полис недействителен. Внутренняя ошибка.",
                                    missingId
                                )
                            }
                        }
                    }

                    // Обновляем данные после синхронизации
                    val updatedPolicies = getDb().getDMSPolicies(user.PatientId)
                    // Re-read after the inserts and status changes so the published list matches
                    // the database.
                    _dmsPolicies.value = updatedPolicies
                    _dmsPoliciesError.value = null
                } catch (ex: Exception) {
                    // On failure the list from the local read stays published, and only the error
                    // flow changes.
                    Log.e("DMSViewModel", "Failed to fetch user policies: $ex")
                    _dmsPoliciesError.value = ex.message
                }
            } finally {
                _isLoadingPolicies.value = false
            }
        }
    }


    fun deleteDMS(userId: Int, dmsActionGuid: String?) : Boolean {
        // Invalid input returns false without touching the database.
        if (userId <= 0 || dmsActionGuid.isNullOrEmpty()) {
            return false
        }
        try {
            // The delete runs directly on the caller, and its result is returned right away. The
            // refresh and the clearing of currentPolicy happen later in the launched coroutine.
            val result = getDb().deleteDMSPolicy(dmsActionGuid)
            getScope().launch {
                update(userId)
                if (result) {
                    _currentPolicy.value = null
                }
            }
            return result
        } catch (_: Exception) {
            return false
        }
    }

    suspend fun hasActiveDMSPolicy(userId: Int): Boolean {
        try {
            // Uses the main user's phone and today's date string, not a phone taken from a
            // UserDataModel.
            val res = getService().checkActiveDMSPolicy(HasActiveDMSPolicyRequest(getMedorgId(), getUserBarcode(userId), getMainUserPhone(), DateUtils.getCurrentDateString()))
            return res.hazActiveDMSPolicy
        }
        catch (e: Exception) {
            // Any failure, including a network error, is reported the same as having no active
            // policy.
            return false
        }
    }

    fun update(userId: Int) {
        // Non-positive ids are treated as no user, and the method returns without changes.
        if (userId <= 0) {
            return
        }
        try {
            _dmsPolicies.value = getDb().getDMSPolicies(userId)
            // If the current policy is no longer in the list, it is kept as it was. Any database
            // exception is swallowed, and the earlier list stays published.
            _currentPolicy.value?.let { cp ->
                _dmsPolicies.value.firstOrNull { p ->
                    p.actionGuid == cp.actionGuid
                }?.let {storedPolicy ->
                    _currentPolicy.value = storedPolicy
                }
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Clears only the list and its error. currentPolicy, the loading flags and sendDataError keep
     * their values.
     */
    fun reset() {
        _dmsPolicies.value = emptyList()
        _dmsPoliciesError.value = null
    }
}
