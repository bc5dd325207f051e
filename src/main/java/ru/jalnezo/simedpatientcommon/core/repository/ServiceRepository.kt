/*
 * Keeps a name-sorted, observable list of clinic services in step with the server and the local
 * database. The StateFlow is filled from the database at construction. fetch then downloads the
 * full list on the IO dispatcher, compares it with the stored rows by id to update, add or delete
 * them, and publishes the server list. Both fills sort names case-insensitively. On failure the
 * error is logged and the flow keeps its previous value.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

class ServiceRepository(context: Context) {
    private val db = ApplicationDataManager.getInstance(context).database
    private val apiService = ApiClient.getService(context)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    /**
     * The database is read on the constructing thread, so the flow has data before any fetch.
     */
    private val _service = MutableStateFlow(
        db.services.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }),
    )
    val service = _service.asStateFlow()
    private val scope = CoroutineScope(Dispatchers.IO)

    fun fetch() {
        scope.launch {
            try {
                val newService = apiService.getAllServices(medorgId)
                val oldModels = db.services
                // A HashSet, so remove both tests membership and marks the id as seen. Example:
                // stored {1,2,3} and server {2,4} update 2 if changed, add 4, then delete 1 and 3.
                val oldIDs = oldModels.map { it.id }.toHashSet()
                // Update changed services, add new ones; IDs left in oldIDs are gone on the server
                for (newModel in newService) {
                    if (oldIDs.remove(newModel.id)) {
                        val oldModel = oldModels.firstOrNull { it.id == newModel.id }
                        // Compared with equals; an unchanged model is not rewritten.
                        if (oldModel != newModel) {
                            db.updateService(newModel)
                        }
                    } else {
                        db.addService(newModel)
                    }
                }
                for (removedID in oldIDs) {
                    db.removeService(removedID)
                }
                // Publishes the downloaded list instead of reading the database again.
                _service.value = newService.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            } catch (ex: Exception) {
                Log.e("ServiceRepository", "Failed to load services: $ex")
            }
        }
    }

    /**
     * Reads straight from the database by doctor; the flow is not consulted.
     */
    fun getService(doctorId: Int): ArrayList<ServiceModel> {
        return db.getServiceDoctor(doctorId)
    }
}
