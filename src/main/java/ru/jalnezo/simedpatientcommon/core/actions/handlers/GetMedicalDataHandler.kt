/*
 * Turns a medical-data response into local documents. A missing or failed response yields a stored
 * notification and a push; otherwise the record guid and items go through getOrUpdateData. Each
 * new item gets its own stored notification, tied to the item guid and the action's barcode, which
 * the base class then pushes. notify broadcasts a refresh of reception-record documents.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetMedicalDataHandler(context: Context) : GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<MedicalDataResponseData>()
        val response = jsonHelper.ImportFromJSON(action.Data, MedicalDataResponseData::class.java)
        
        // A response that fails to parse gets a fixed retry hint instead of a server error.
        if (response == null) {
            val message = "Не удалось загрузить выписку. Попробуйте повторить позднее."
            val title = "Не удалось получить медицинские данные"
            val notification = addNotificationToDatabase(
                message, 
                title, 
                "GetMedicalDataResponseAction"
            )
            sendPushNotification(notification)
            return
        }
        
        if (!response.success) {
            // A null error leaves just the fixed sentence with a trailing space.
            val message = "Не удалось загрузить выписку. ${response.error ?: ""}"
            val title = "Не удалось получить медицинские данные"
            val notification = addNotificationToDatabase(
                message,
                title,
                "GetMedicalDataResponseAction"
            )
            sendPushNotification(notification)
            return
        }

        // The response guid is the reception-record key under which documents are compared and
        // stored.
        val guid = response.guid
        getOrUpdateData(guid, response.items, action.ActionSourceData)
    }

    /**
     * Never returns null, so each new item is stored as a notification, which triggers the
     * NOTIFICATION_RECEIVED broadcast, and is then pushed by the caller.
     */
    override fun createOnNewDataNotification(doc: EDocumentItem, action: ActionSourceData): NotificationApp {
        val message = doc.name
        val title = "Получены медицинские данные"
        return addNotificationToDatabase(
            message,
            title,
            "GetMedicalDataResponseAction",
            ApplicationNotificationType.emr_documents.value,
            doc.guid,
            NotificationType.MedicalRecord,
            action.Barcode
        )
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.reception_record_documents")
    }
}
