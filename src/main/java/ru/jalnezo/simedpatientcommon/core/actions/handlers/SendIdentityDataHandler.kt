/*
 * Records the result of sending a user's identity document: the action barcode is resolved to a
 * user id, and that user's identity-document status is set from the parsed response. notify
 * broadcasts a fixed intent.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SendIdentityDataResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SendIdentityDataHandler(context: Context) : ActionHandler(context) {
    override fun handle(action: PatientAction) {
        val result = JsonHelper<SendIdentityDataResponseData>().ImportFromJSON(action.Data, SendIdentityDataResponseData::class.java)
        val barcode = action.ActionSourceData.Barcode
        val userId = getUserIdFromBarcode(barcode)
        // When the barcode maps to no user, nothing is written.
        if (userId != null) {
            // An unparseable payload is stored as InternalError. A parsed unsuccessful response is
            // stored as Error with the server's error text, and a success stores no text.
            if (result == null) {
                db.setUserIdentityDocumentStatus(userId, ActionStatus.InternalError, null)
                return
            }
            db.setUserIdentityDocumentStatus(userId, if (result.success) ActionStatus.Success else ActionStatus.Error, if (!result.success) result.error else null)
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT")
    }
}
