/*
 * Handles the response to an EGISZ consent or refusal signing request for the user found by the
 * action barcode. The parsed response sets the user's sendToEGISZ flag and contract status. On
 * success, the signed documents go to getOrUpdateData, and the status records which document type
 * was signed. Every outcome for a known user ends in one stored and pushed notification whose
 * title, text and type depend on success. notify broadcasts a fixed intent.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignEGISZRefusalResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType

class SignEGISZRefusalHandler(context: Context) : GetDataActionHandler(context) {
    override fun handle(action: PatientAction) {
        val response = JsonHelper<SignEGISZRefusalResponseData>().ImportFromJSON(action.Data, SignEGISZRefusalResponseData::class.java)
        val barcode = action.ActionSourceData.Barcode
        val userId = getUserIdFromBarcode(barcode)
        // Computed before the null check: a missing response and a false sendToEGISZ both yield
        // EGISZRefusal, but docType is used only on the success path.
        val docType = if (response?.sendToEGISZ == true) SignDocumentType.EGISZConsent else SignDocumentType.EGISZRefusal

        if (userId != null) {
            if (response == null) {
                // The flag is set to null when the payload cannot be parsed, while a parsed
                // failure keeps the flag the server sent.
                db.setUserSendToEGISZ(userId, null)
                db.setUserEGISZContractStatus(userId, ActionStatus.Error, "неизвестная ошибка", null)
            }
            else {
                if (!response.success) {
                    db.setUserSendToEGISZ(userId, response.sendToEGISZ)
                    db.setUserEGISZContractStatus(userId, ActionStatus.Error, response.error, null)
                }
                else {
                    db.setUserSendToEGISZ(userId, response.sendToEGISZ)
                    db.setUserEGISZContractStatus(userId, ActionStatus.Success, null, docType)
                    // Only a successful response passes its signed documents on.
                    getOrUpdateData(action.ActionGUID, response.signedEDocuments, action.ActionSourceData)
                }
            }

            // Only on success does the title say consent or refusal, based on sendToEGISZ; any
            // failure, including a null response, gets the generic error title.
            val title = if (response?.success == true) "Получен электронный экземпляр ${if (response.sendToEGISZ) "согласия на передачу данных в ЕГИСЗ и Госуслуги" else "отказа от передачи данных в ЕГИСЗ и Госуслуги"}" else "Произошла ошибка при отправке заявки, связанной с передачей данных в ЕГИСЗ и Госулуги"

            val text =
                    if (response?.success == true)
                        "Просмотреть документ можно в профиле пациента."
                    else
                        response?.error
                                ?: "Неизвестная ошибка"
            // Success uses type SignContractResult and failure the plain Notification type, and
            // both pass the barcode. No notification is sent when the barcode maps to no user.
            val notification = addNotificationToDatabase(text, title, "SignPersonDogovorResponseAction", 0, null, if (response?.success == true) NotificationType.SignContractResult else NotificationType.Notification, action.ActionSourceData.Barcode)
            sendPushNotification(notification)
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.SIGN_EGISZ_RESULT")
    }
}
