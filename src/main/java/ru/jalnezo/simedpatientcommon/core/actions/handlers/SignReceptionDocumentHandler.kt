/*
 * Handles the server's reply to a reception-document signing action. It parses the payload,
 * records the sign status in the database, and fetches the signed documents on success. It then
 * looks up the reception record in a coroutine so the notification can name the visit date. notify
 * sends a plain broadcast with no extras.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignReceptionDocumentResponseData
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class SignReceptionDocumentHandler(context: Context) : GetDataActionHandler(context) {
    override fun handle(action: PatientAction) {
        val data = JsonHelper<SignReceptionDocumentResponseData>().ImportFromJSON(action.Data, SignReceptionDocumentResponseData::class.java)
        if (data == null) {
            // Without parsed data there is no reception guid, so the status is keyed by the
            // action's GUID and marked InternalError rather than Error.
            db.setReceptionSignStatusAtAction(action.ActionGUID, ActionStatus.InternalError, null)
        } else {
            if (!data.success) {
                db.setReceptionSignStatus(data.guid, ActionStatus.Error, data.error)
            } else {
                db.setReceptionSignStatus(data.guid, ActionStatus.Success, null)
                getOrUpdateData(action.ActionGUID, data.signedEDocuments, action.ActionSourceData)
            }
        }

        // The database status is written before this coroutine starts. launch returns at once, so
        // handle can finish before the lookup and the push happen.
        scope.launch {
            // The reception record is only used to show the visit date; failures are ignored
            val receptionRecord = try {
                service.getUserReceptionRecord(ReceptionRecordRequest(
                    action.ActionSourceData.ClinicId,
                    0,
                    action.ActionSourceData.Barcode,
                    action.ActionSourceData.Phone,
                    data?.guid ?: ""
                ))
            } catch (ex: Exception) {
                null
            }

            // Plural wording is chosen when more than one signed document arrived. For example, a
            // size of 2 gives the plural title, while 1 or 0 gives the singular one.
            val title = if (data?.success == true) { if (data.signedEDocuments.size > 1) "Загружены электронные документы" else "Загружен электронный документ" } else "Не удалось загрузить электронный документ"
            // When the record lookup failed or returned null, the success text points to the visit
            // page instead of giving a date.
            val text = if (data?.success == true) { if (receptionRecord != null) "${if (data.signedEDocuments.size > 1) "Получены электронные документы" else "Получен электронный документ"} по посещению от ${DateUtils.reformatDate(receptionRecord.date)}" else "Просмотреть документы можно на странице посещения"} else (data?.error ?: "Неизвестная ошибка")

            // The type is the same on success and failure, unlike in the contract handler.
            val type = NotificationType.SignReceptionDocumentResult

            val msg = addNotificationToDatabase(text, title, "SignReceptionDocumentResponseAction", 0, data?.guid ?: "", type, action.ActionSourceData.Barcode)
            sendPushNotification(msg)
        }
    }

    /**
     * The broadcast carries no extras, unlike the contract handler's intent.
     */
    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
    }
}
