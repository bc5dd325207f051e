/*
 * Base Android view model that, on construction, builds an IO coroutine scope, an API service, a
 * database helper and a clinic id, and exposes them to subclasses. Barcode and user-id lookups are
 * always scoped by that clinic id. Error reports are posted to the API on the scope in the
 * background. The scope is cancelled in onCleared, which stops any log upload still running.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Not lifecycle-bound by itself: only the cancel in onCleared stops coroutines launched here.
     */
    @JvmField protected val scope = CoroutineScope(Dispatchers.IO)
    @JvmField protected val service = ApiClient.getService(application)
    @JvmField protected val db = ApplicationDataManager.getInstance(application).database
    /**
     * Read once at construction and used for every barcode lookup, so it never changes for this
     * instance.
     */
    @JvmField protected val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

        
    protected fun getScope(): CoroutineScope {
        return scope
    }

    fun getService(): ApiService {
        return service
    }

    fun getDb(): DBHelper {
        return db
    }

    fun getMedorgId(): Int {
        return medorgId
    }

    fun getUserBarcode(patientId: Int): String {
        // A missing barcode comes back as an empty string, not null.
        return db.getUserBarcode(medorgId, patientId) ?: ""
    }

    fun getUserIdByBarcode(barcode: String): Int {
        return db.getUserIdByBarcode(medorgId, barcode)
    }

    open fun getMainUserBarcode(): String {
        // No main user or no barcode throws a NullPointerException; that and any database
        // exception yield "".
        return try {
            db.getUserBarcode(medorgId, db.mainUser!!.PatientId)!!
        } catch (e: Exception) {
            ""
        }
    }

    fun getMainUserPhone(): String {
        return db.mainUser?.Phone ?: ""
    }

    /**
     * Property forms of getMainUserPhone() and getMainUserBarcode() for subclasses.
     */
    protected val mainUserPhone: String
        /**
         * The JvmName avoids a JVM signature clash with getMainUserPhone(), which this getter
         * would otherwise also compile to.
         */
        @JvmName("mainUserPhoneProperty") get() = getMainUserPhone()
    protected val mainUserBarcode: String
        @JvmName("mainUserBarcodeProperty") get() = getMainUserBarcode()

    fun sendBroadcast(action: String) {
        val application = getApplication<Application>()
        // setPackage limits delivery to receivers in this application's own package.
        val intent = Intent(action).apply { setPackage(application.packageName) }
        application.sendBroadcast(intent)
    }

    fun addMessageToErrorLog(message: String, source: String = "Application") {
        // Fire-and-forget on the IO dispatcher, so the database reads and network call stay off
        // the caller's thread.
        scope.launch {
            try {
                val medorgId = getMedorgId()
                val phone = getMainUserPhone()
                val barcode = getMainUserBarcode()
                val logRequest = AddToLogRequest(
                    medorgId,
                    barcode,
                    phone,
                    "Error",
                    source,
                    message
                )

                service.addToLog(logRequest)
            } catch (e: Exception) {
                // Failures while sending the log entry are ignored
            }
        }
    }

    /**
     * Empty hooks for subclasses to override.
     */
    open fun registerReceivers() {
    }

    open fun unregisterReceivers() {
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }
}
