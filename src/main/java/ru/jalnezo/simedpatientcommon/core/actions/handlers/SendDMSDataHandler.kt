/*
 * Processes the response to sending a DMS policy by parsing the JSON payload, writing the policy
 * and its status to the database under the action GUID, and storing and pushing one notification
 * for every outcome. getErrorMessage builds the failure text from the error code and the server's
 * text. sendNotification reuses getErrorMessage, so the stored status message and the notification
 * text come from the same source. notify only broadcasts a fixed intent.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SendDMSPolicyResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.SendDMSPolicyResultErrorCodeType
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SendDMSDataHandler(context: Context) : ActionHandler(context) {
    override fun handle(action: PatientAction) {
        val result = JsonHelper<SendDMSPolicyResponseData>().ImportFromJSON(action.Data, SendDMSPolicyResponseData::class.java)

        if (result != null) {
            // Policy fields are saved even when success is false; a null number becomes an empty
            // string, and the insurance organization gets an empty name.
            db.updateDMSPolicy(action.ActionGUID,
                    DMSPolicy(result.id, InsuranceOrganization(result.insOrgId, ""), result.number
                            ?: "", result.beginDate, result.endDate))

            db.setDMSPolicyStatus(action.ActionGUID, if (result.success) ActionStatus.Success else ActionStatus.Error, getErrorMessage(result), result.id)
        } else {
            // An unparseable payload gets InternalError rather than Error, and is stored with no
            // message and no policy id.
            db.setDMSPolicyStatus(action.ActionGUID, ActionStatus.InternalError, null, null)
        }

        // Called on every path, including a null result, which selects the internal-error wording.
        sendNotification(result)
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT")
    }

    /**
     * Returns null on success; otherwise returns a message that is empty when the code is unknown
     * and error is null or empty.
     */
    private fun getErrorMessage(result: SendDMSPolicyResponseData): String? {
        if (result.success)
            return null

        val resultErrorCode = SendDMSPolicyResultErrorCodeType.getByValue(result.errorCode)

        var message = when (resultErrorCode) {
            SendDMSPolicyResultErrorCodeType.InternalError -> "Внутренняя ошибка."
            SendDMSPolicyResultErrorCodeType.InsuranceOrganizationMismatch -> "Указана некорректная страховая компания."
            SendDMSPolicyResultErrorCodeType.RejectedByOperator -> "Отклонено оператором."
            else -> ""
        }

        // Joins the code text and the server text with one space. For example, RejectedByOperator
        // with error "X" gives the operator text followed by " X", while an unknown code gives
        // just "X".
        if (!result.error.isNullOrEmpty())
            message += (if (message.isEmpty()) "" else " ") + result.error

        return message
    }

    private fun sendNotification(result: SendDMSPolicyResponseData?) {
        var title: String
        var message: String
        if (result == null) {
            title = "Не удалось добавить полис ДМС"
            message = "Не удалось добавить полис ДМС из-за внутренней ошибки. Попробуйте повторить позднее."
        } else if (result.success) {
            // A number N becomes "#N ", so the sentence keeps a single space whether or not a
            // number is present.
            val insuranceNumber = result.number?.let { "#$it " } ?: ""
            title = "Ваш полис подтвержден клиникой"
            message = "Ваш полис ДМС ${insuranceNumber}подтвержден клиникой."
        } else {
            title = "Ваш полис отклонен клиникой"
            // An empty message from getErrorMessage falls back to the generic unknown-error text.
            message = getErrorMessage(result)?.takeIf { it.isNotEmpty() } ?: "Неизвестная ошибка. Попробуйте повторить позднее."
        }
        val notification = addNotificationToDatabase(message,
                title,
                "SendDMSResponseAction")
        sendPushNotification(notification)
    }
}
