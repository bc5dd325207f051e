/*
 * Decides whether three banners (DMS policy, identity document, taxation) should be shown and
 * exposes each decision as a read-only StateFlow. Each banner has a hidden flag, read from stored
 * global state at construction, and a MutableStateFlow that starts false. updateBannerVisibility
 * checks the local db first. For DMS and identity document it may ask the server from a coroutine,
 * so those flows can change after the call returns. hideBanner sets a flag and clears its flow, so
 * a hide that lands during a pending request still wins.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import android.app.Application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class BannersViewModel (application: Application) : BaseViewModel(application) {

    // DMS
    private var isDMSBannerHidden = BannerType.DMS.isBannerGloballyHidden(application)
    /**
     * Read once at construction, so a later change to this setting is only seen by a new view
     * model.
     */
    private val useDMSPolicies = SettingsManager.getBooleanOption(application, SettingType.UseDMSPolicies)
    /**
     * Starts false, so no banner shows until updateBannerVisibility decides otherwise.
     */
    private val _showDMSBanner = MutableStateFlow(false)
    val showDMSBanner: StateFlow<Boolean> = _showDMSBanner.asStateFlow()

    // Identity document
    private var isIDBannerHidden = BannerType.IdentityDoc.isBannerGloballyHidden(application)
    private val _showIDBanner = MutableStateFlow(false)
    val showIDBanner: StateFlow<Boolean> = _showIDBanner.asStateFlow()

    // Taxation
    private val useTaxation = SettingsManager.getBooleanOption(application, SettingType.UseTaxationRequests)
    private var isTaxBannerHidden = BannerType.Taxation.isBannerGloballyHidden(application)
    private val _showTaxBanner = MutableStateFlow(false)
    val showTaxBanner: StateFlow<Boolean> = _showTaxBanner.asStateFlow()

    /**
     * Each call re-evaluates all three banners; a banner whose flag is hidden is never set to true
     * here. If db has no main user, the identity flow keeps whatever value it already had.
     */
    fun updateBannerVisibility(user: UserDataModel) {
        // Check if DMS policies filled
        if (useDMSPolicies && !isDMSBannerHidden) {
            val dmsPolicies = db.getDMSPolicies(user.PatientId)

            // Only an empty local list triggers a server check; any stored policy hides the banner
            // at once.
            if (dmsPolicies.isEmpty()) {
                scope.launch {
                    val show = try {
                        // Direct request to server
                        val request = GetDMSPoliciesRequest(medorgId, getUserBarcode(user.PatientId), mainUserPhone)
                        val response = service.getUserDMSPolicies(request)
                        // The server returning an empty policy list means the user has none, so
                        // the banner shows.
                        response.dmsPolicies.isEmpty()
                    } catch (_: Exception) {
                        // On any request failure the DMS banner stays hidden, unlike the identity
                        // banner below, which shows on failure.
                        false
                    }
                    // The flag is checked again because hideBanner may have run while the request
                    // was in flight; without this a closed banner could reappear.
                    if (!isDMSBannerHidden) _showDMSBanner.value = show
                }
            } else {
                _showDMSBanner.value = false
            }
        } else {
            _showDMSBanner.value = false
        }

        // Check if identity document data filled
        if (!isIDBannerHidden) {
            val mainUser = db.getMainUser()
            if (mainUser != null) {
                if (db.getUserIdentityDocument(mainUser.PatientId).first == null) {
                    // Only a contract status other than Success leads to the server check.
                    if (db.getUserContractStatus(mainUser.PatientId).first != ActionStatus.Success) {
                        scope.launch {
                            val show = try {
                                // Direct request to server
                                val request = GetClientCardInfoRequest(medorgId, mainUserBarcode, mainUserPhone)
                                val response = service.getClientCardInfo(request)
                                // An unsigned contract on the server shows the banner.
                                !response.contractSigned
                            } catch (_: Exception) {
                                true
                            }
                            if (!isIDBannerHidden) _showIDBanner.value = show
                        }
                    } else {
                        _showIDBanner.value = false
                    }
                } else {
                    _showIDBanner.value = false
                }
            }
        }

        // Check if taxation has requests
        if (useTaxation && !isTaxBannerHidden) {
            // Shown when db reports no taxation requests, and also when that check throws. When
            // the setting is off, this flow is never set and stays false.
            _showTaxBanner.value = try {
                !db.hasTaxationRequests()
            } catch (_: Exception) {
                true
            }
        }
    }

    /**
     * With global true the hidden state is persisted, so later view models start hidden. Otherwise
     * it lasts only for this instance.
     */
    fun hideBanner(type: BannerType, global: Boolean) {
        if (global) {
            type.setBannerGloballyHidden(getApplication())
        }

        // The flag is set before the flow is cleared, so any pending coroutine sees it when it
        // finishes.
        when (type) {
            BannerType.DMS -> {
                isDMSBannerHidden = true
                _showDMSBanner.value = false
            }
            BannerType.IdentityDoc -> {
                isIDBannerHidden = true
                _showIDBanner.value = false
            }
            BannerType.Taxation -> {
                isTaxBannerHidden = true
                _showTaxBanner.value = false
            }
        }
    }
}
