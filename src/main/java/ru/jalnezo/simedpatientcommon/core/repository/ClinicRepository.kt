/*
 * Process-wide singleton that publishes clinic data through StateFlows. fetch first shows clinics
 * read from the local database. It then requests the remote record for the configured medorgId,
 * saves that record to the database if it is new or changed, and replaces the published list with
 * that one clinic. Clinic and branch lookups read the current flow value. Branch map images are
 * downloaded with their size parameter rewritten, then decoded and cached per clinic and branch
 * pair.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.helpers.get
import java.util.concurrent.ConcurrentHashMap

class ClinicRepository private constructor(context: Context){
    private val TAG = "ClinicRepository"

    /**
     * Coroutines launched by fetch run on the IO dispatcher, and this class never cancels them.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    private val service = ApiClient.getService(context)
    private val db = ApplicationDataManager.getInstance(context).database


    private val _clinics = MutableStateFlow<List<MedOrganizationData>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _defaultClinic = MutableStateFlow<MedOrganizationData?>(null)
    /**
     * Keyed by (clinicId, branchId). Entries are only ever added, never removed, and the
     * concurrent map lets several coroutines read and write it at once.
     */
    private val _mapCache = java.util.concurrent.ConcurrentHashMap<Pair<Int, Int>, ImageBitmap>()
    /**
     * Automatic redirects are off so that getBranchMapImage can rewrite each Location itself.
     */
    private val _mapClient = OkHttpClient().newBuilder().followRedirects(false).build()


    val clinics: StateFlow<List<MedOrganizationData>> = _clinics.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val defaultClinic: StateFlow<MedOrganizationData?> = _defaultClinic.asStateFlow()


    fun fetch() {
        // A call made while a fetch is still marked as loading returns without doing anything.
        if (_isLoading.value) return
        _isLoading.value = true

        scope.launch {
            try {
                // Database rows are published before the network call, so observers still see data
                // if the request fails.
                var dbItems = getDBClinics()
                _clinics.value = dbItems
                _defaultClinic.value = dbItems.firstOrNull()

                val remoteData = service.getMobileAppData(GetMobileAppDataRequest(medorgId)).medOrganizationData
                // Each branch is given the clinic's id before the clinic is stored or published.
                remoteData.branches.forEach { it.medorgId = remoteData.medOrgId }

                val dbClinic = dbItems.firstOrNull { it.medOrgId == remoteData.medOrgId }
                if (dbClinic != null){
                    // The stored row is rewritten only when isEquals reports a difference.
                    if (!dbClinic.isEquals(remoteData)){
                        db.EditClinic(remoteData)

                    }
                } else{
                    db.AddClinic(remoteData)
                }

                // After a successful call the list holds only the remote clinic, even if the
                // database held others.
                _clinics.value = listOf(remoteData)
                _defaultClinic.value = remoteData
                _error.value = null

            } catch (e: Exception) {
                Log.e(TAG, "Failed to load clinics: $e")
                // On failure, the database data published earlier stays in place.
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun getDBClinics(): List<MedOrganizationData> {
        val clinics = db.ReadClinics()
        for (c in clinics){
            // Branches are read separately and attached to each clinic row before it is returned.
            c.branches = db.ReadClinicBranches(c.medOrgId)
        }
        return clinics
    }

    fun getClinic(clinicId: Int): MedOrganizationData? {
        return _clinics.value.firstOrNull { it.medOrgId == clinicId }
    }

    /**
     * Returns null when no clinics have been published yet.
     */
    fun firstClinic(): MedOrganizationData? = _clinics.value.getOrNull(0)

    fun getBranch(clinicId: Int, branchId: Int): BranchDataModel? {
        return getClinic(clinicId)?.branches?.firstOrNull { it.branchId == branchId }
    }

    suspend fun getBranchMapImage(clinicId: Int, branchId: Int): ImageBitmap? {
        getBranchMapCacheItem(clinicId, branchId)?.let { return it }

        val key = Pair(clinicId, branchId)
        val branch = getBranch(clinicId, branchId) ?: return null
        val imageUrl = branch.yandexMapUrl
        if (imageUrl.isNullOrEmpty()) return null

        // The upgradeSize rewrite turns, for example, "size=300%2C200" into "size=600%2C450". A
        // URL with no size parameter passes through unchanged.
        try {
            // Request the map image at 600x450
            val upgradeSize = { url: String ->

                url.replace(Regex("size=\\d+%2C\\d+"), "size=600%2C450")
            }

            var response = _mapClient.get(upgradeSize(imageUrl))
            var redirectCount = 0

            // Redirects are followed by hand so every hop gets the size rewrite
            while (response.isRedirect && redirectCount < 3) {
                val location = response.header("Location") ?: ""
                response.close()
                response = _mapClient.get(upgradeSize(location))
                redirectCount++
            }

            // use closes the response. A missing body or bytes that cannot be decoded give null.
            val bitmap: ImageBitmap? = response.use { r ->
                r.body?.byteStream()?.let { stream ->
                    android.graphics.BitmapFactory.decodeStream(stream)?.asImageBitmap()
                }
            }

            // Failed downloads are not cached, so the next call tries again.
            if (bitmap != null) {
                _mapCache[key] = bitmap
            }

            return bitmap

        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch map image: ${e.message}")
            return null
        }
    }

    fun getBranchMapCacheItem(clinicId: Int, branchId: Int): ImageBitmap? {
        try {
            return _mapCache[Pair(clinicId, branchId)]
        } catch (e: Exception) {
            return null
        }
    }


    companion object {
        @Volatile
        private var instance: ClinicRepository? = null

        fun getInstance(context: Context): ClinicRepository {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the lock makes sure only one instance is built. The instance keeps the Context
            // from the first call.
            return instance ?: synchronized(this) {
                instance ?: ClinicRepository(context).also { instance = it }
            }
        }
    }
}
