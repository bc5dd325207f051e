/*
 * Handles the answer to a cancel-record request. Only a missing or unsuccessful response produces
 * a stored notification and a push, while notify always broadcasts a reception-record refresh.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.CancelRecordResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class CancelRecordHandler(context: Context) : ActionHandler(context) {
    
    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<CancelRecordResponseData>()
        val response = jsonHelper.ImportFromJSON(action.Data, CancelRecordResponseData::class.java)
        
        if (response == null || !response.success) {
            // A null or empty error leaves only the fixed sentence. For example, success=false
            // with error "" gives the message followed by a trailing space.
            val errorMessage = response?.error?.takeIf { it.isNotEmpty() } ?: ""
            val message = "Не удалось отменить запись на приём. $errorMessage"
            val title = "Отмена записи на приём"
            val notification = addNotificationToDatabase(
                message, 
                title, 
                "CancelRecordResponseAction"
            )
            sendPushNotification(notification)
        }
    }
    
    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.reception_record")
    }
}
