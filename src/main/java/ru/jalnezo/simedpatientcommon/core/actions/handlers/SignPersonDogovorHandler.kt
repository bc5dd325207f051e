/*
 * Handles the server's reply to a contract-signing action by parsing the JSON payload, writing the
 * patient's contract status, fetching the signed documents on success, and storing and pushing a
 * notification. handle does all of this only when the barcode resolves to a user id. Otherwise it
 * writes nothing and sends no notification. notify separately sends the SIGN_CONTRACT_RESULT
 * broadcast.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignPersonDogovorResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SignPersonDogovorHandler(context: Context) : GetDataActionHandler(context) {
    companion object {
        /**
         * Extra key under which notify puts the resolved patient id into the broadcast intent.
         */
        const val ARG_PATIENT_ID = "ARG_PATIENT_ID"
    }

    override fun handle(action: PatientAction) {
        val data = JsonHelper<SignPersonDogovorResponseData>().ImportFromJSON(action.Data, SignPersonDogovorResponseData::class.java)
        val barcode = action.ActionSourceData.Barcode
        val userId = getUserIdFromBarcode(barcode)
        if (userId != null) {
            // A payload that cannot be parsed is recorded as Error with no message, and it later
            // produces the generic failure text.
            if (data == null) {
                db.setUserContractStatus(userId, ActionStatus.Error, null, null)
            } else {
                if (!data.success) {
                    db.setUserContractStatus(userId, ActionStatus.Error, data.error, null)
                } else {
                    // Only the success branch stores an end date and fetches the signed documents
                    // under the action's GUID.
                    db.setUserContractStatus(userId, ActionStatus.Success, null, data.endDate)
                    getOrUpdateData(action.ActionGUID, data.signedEDocuments, action.ActionSourceData)
                }
            }

            val title = if (data != null && data.success) "Получен электронный экземпляр договора" else "Не удалось получить электронный экземпляр договора"
            // On failure the server's error text is shown. If the payload is missing or its error
            // is null, the fixed fallback text is used instead.
            val text = if (data != null && data.success) "Просмотреть договор можно в профиле пациента." else (data?.error ?: "Неизвестная ошибка")

            val type = if (data != null && data.success) NotificationType.SignContractResult else NotificationType.Notification

            val msg = addNotificationToDatabase(text, title, "SignPersonDogovorResponseAction", 0, null, type, action.ActionSourceData.Barcode)
            sendPushNotification(msg)
        }
    }

    override fun notify(action: PatientAction) {
        val intent = Intent("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT")

        // The patient id is optional; the broadcast is sent even if it cannot be resolved
        try {
            val userId = db.getUserIdByBarcode(action.ActionSourceData.ClinicId, action.ActionSourceData.Barcode)
            // Only a positive id is attached; a zero or negative result leaves the extra out.
            if (userId > 0) {
                intent.putExtra(ARG_PATIENT_ID, userId)
            }
        } catch (ex: Exception) { }

        sendBroadcast(intent)
    }
}
