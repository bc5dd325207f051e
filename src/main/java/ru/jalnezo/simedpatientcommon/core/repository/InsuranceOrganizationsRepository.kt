/*
 * Keeps the local insurance organization table in step with the server's list for the clinic whose
 * id is read once, at construction. fetch runs on an IO coroutine and works in three steps: it
 * downloads the list, removes local rows whose id the server no longer returns, then adds the new
 * ids and updates the rows that differ. getInstance hands out one shared instance built under
 * double-checked locking. Any exception stops the pass and is only logged, so changes already
 * written stay in place.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetInsuranceOrganizationsRequest

/**
 * Справочник страховых организаций клиники: копия серверного списка в DMS_ORGANIZATION.
 */
class InsuranceOrganizationsRepository private constructor(context: Context) {
    private val TAG = "InsuranceOrgRepository"

    private val scope = CoroutineScope(Dispatchers.IO)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    private val service = ApiClient.getService(context)
    private val db = ApplicationDataManager.getInstance(context).database

    fun fetch() {
        scope.launch {
            try {
                val remote = service.getInsuranceOrganizations(GetInsuranceOrganizationsRequest(medorgId))
                    .insuranceOrganizations
                val local = db.insuranceOrganizations
                // A hash set keeps the removal check at constant time per local row.
                val remoteIds = remote.map { it.id }.toHashSet()
                // Организации, которых больше нет на сервере, помечаются удалёнными
                local.filter { it.id !in remoteIds }.forEach { db.removeInsuranceOrganization(it) }
                for (organization in remote) {
                    val stored = local.firstOrNull { it.id == organization.id }
                    // For example, with remote ids {1,2} and local ids {2,3}, id 3 is removed, id
                    // 1 is added, and id 2 is updated only if it is not equal to the stored copy.
                    if (stored == null) {
                        db.addInsuranceOrganization(organization)
                    } else if (stored != organization) {
                        db.updateInsuranceOrganization(organization)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load insurance organizations: $e")
            }
        }
    }

    companion object {
        @Volatile
        private var instance: InsuranceOrganizationsRepository? = null

        fun getInstance(context: Context): InsuranceOrganizationsRepository {
            return instance ?: synchronized(this) {
                instance ?: InsuranceOrganizationsRepository(context).also { instance = it }
            }
        }
    }
}
