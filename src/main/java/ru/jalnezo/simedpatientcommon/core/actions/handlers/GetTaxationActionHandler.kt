/*
 * Handles a tax-certificate response action by parsing the JSON payload, recording the outcome in
 * the database against the action GUID, and storing and pushing a notification. Three early
 * returns split the outcomes: an unparseable payload and an unsuccessful response both mark the
 * record as Error, and an empty item list deletes the record. Only the remaining path marks
 * Success, saves the payer and sum, and hands the items to getOrUpdateData inherited from
 * GetDataActionHandler. notify broadcasts the action GUID under ARG_ACTION_ID.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent

import ru.jalnezo.simedpatientcommon.core.actions.models.GetTaxationResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.GetTaxationResultErrorCode
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetTaxationActionHandler(context: Context) : GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val helper = JsonHelper<GetTaxationResponseData>()
        val response = helper.ImportFromJSON(action.Data, GetTaxationResponseData::class.java)
        val actionId = action.ActionGUID

        // A null parse result means the payload could not be read, so the status is stored without
        // error text, unlike the unsuccessful case below.
        if (response == null) {
            db.setTaxationStatus(actionId, ActionStatus.Error, null)
            val text = "Не удалось загрузить справку. Попробуйте повторить позднее."
            val notification = addNotificationToDatabase(text,
                    "Не удалось получить справку для налоговой",
                    "GetTaxationResponseAction")
            sendPushNotification(notification)
            return
        }

        if (!response.success) {
            // Error text sent by the server wins, and only when it is null is the text looked up
            // from errorCode.
            val error = response.error ?: GetTaxationResultErrorCode.getErrorText(response.errorCode)
            db.setTaxationStatus(actionId, ActionStatus.Error, error)
            val text = "Не удалось загрузить справку. $error"
            val notification = addNotificationToDatabase(text,
                    "Не удалось получить справку для налоговой",
                    "GetTaxationResponseAction")
            sendPushNotification(notification)
            return
        }

        // A successful response with no items is not kept as a result: the pending taxation record
        // is deleted instead of being marked Success.
        if (response.items.isEmpty()) {
            db.removeTaxation(actionId)
            val text = "Нет новых документов для включения в справку."
            val notification = addNotificationToDatabase(text,
                    "Запрос на получение справки для налоговой выполнен",
                    "GetTaxationResponseAction")
            sendPushNotification(notification)
            return
        }

        // The !! on actionId below throws if the action has no GUID, while the earlier branches
        // pass the nullable value through unchanged.
        db.setTaxationStatus(actionId, ActionStatus.Success, null)

        db.updateTaxationSum(actionId, response.payerFIO, response.sum)

        val text = "Просмотреть документы можно в приложении"
        val title = "Получена справка для налоговой"
        val notification = addNotificationToDatabase(text,
                title,
                "GetTaxationResponseAction",
                0,
                actionId,
                NotificationType.TaxationRequestResult,
                db.getTaxationUserBarcode(actionId!!))
        sendPushNotification(notification)

        // Items are handed on only after the success notification has been stored and pushed.
        getOrUpdateData(action.ActionGUID, response.items, action.ActionSourceData)
    }

    override fun notify(action: PatientAction) {
        val intent = Intent("ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT")
        intent.putExtra(ARG_ACTION_ID, action.ActionGUID)
        sendBroadcast(intent)
    }

    companion object {
        /**
         * Extra key under which notify puts the action GUID, so receivers must read it with this
         * same constant.
         */
        const val ARG_ACTION_ID = "ARG_ACTION_ID"
    }
}
