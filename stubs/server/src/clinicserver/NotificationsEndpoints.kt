// Stand-in for the clinic's server: notifications (messages of the clinic), push device
// registration, patient actions (CheckActionsForMobile) and the reception reminder answers.
package clinicserver

internal fun ClinicServer.messagesOf(call: ClinicServer.Call): List<Message> {
    val barcode = call.json.str("barcode")
    val ids = call.json.getAsJsonArray("messages")?.map { it.asInt } ?: emptyList()
    return state.messages.filter { it.barcode == barcode && it.id in ids }
}

internal fun ClinicServer.getMessage(call: ClinicServer.Call): ClinicServer.Reply {
    val message = state.messages.firstOrNull { it.barcode == call.json.str("barcode") && it.id == call.json.int("messageId") }
        ?: return ClinicServer.Reply(404, mapOf("message" to "Сообщение ${call.json.int("messageId")} не найдено"))
    return ok(messageJson(message))
}

internal fun messageJson(message: Message) = linkedMapOf(
    "id" to message.id, "title" to message.title, "content" to message.content, "dateTime" to message.dateTime,
    "needPush" to !message.readed, "readed" to message.readed, "objectType" to message.objectType, "objectId" to message.objectId,
    "allowRecord" to (message.recordObjectType != 0), "recordObjectType" to message.recordObjectType,
    "recordObjectId" to message.recordObjectId, "image" to null,
)

internal fun ClinicServer.markMessagesAsReaded(call: ClinicServer.Call): ClinicServer.Reply {
    messagesOf(call).forEach { it.readed = true }
    return ok(null)
}

internal fun ClinicServer.deleteMessages(call: ClinicServer.Call): ClinicServer.Reply {
    state.messages.removeAll(messagesOf(call).toSet())
    return ok(null)
}

internal fun ClinicServer.onGoToRecordFromMessage(call: ClinicServer.Call): ClinicServer.Reply {
    val message = state.messages.firstOrNull { it.barcode == call.json.str("barcode") && it.id == call.json.int("messageId") }
        ?: return ClinicServer.Reply(404, mapOf("message" to "Сообщение не найдено"))
    message.readed = true
    return ok(null)
}

/** A visit booked from a message's "Записаться на приём": counted for the message and the record. */
internal fun ClinicServer.onCreateRecordFromMessage(call: ClinicServer.Call): ClinicServer.Reply {
    val messageId = call.json.int("messageId")
    val idr = call.json.int("idr")
    if (state.messages.none { it.id == messageId } || state.records.none { it.id == idr })
        return ClinicServer.Reply(404, mapOf("message" to "Сообщение или запись не найдены"))
    state.recordsFromMessages.add(messageId!! to idr!!)
    return ok(null)
}

/** Test hook: how many times a booking of record [idr] was reported from message [messageId]. */
@Synchronized
fun ClinicServer.recordFromMessageCount(messageId: Int, idr: Int): Int = state.recordsFromMessages.count { it == messageId to idr }

internal fun ClinicServer.registerDevice(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.json.str("barcode").orEmpty()
    val token = call.json.str("token")
    if (barcode.isEmpty() || token.isNullOrEmpty()) return ClinicServer.Reply(400, mapOf("message" to "Не указан пациент или токен"))
    state.devices[barcode] = Device(barcode, normalizePhone(call.json.str("phone")), token, call.json.str("appName").orEmpty())
    return ok(null)
}

/** The finished actions of the patient among the asked guids; guids the server does not know are "not found". */
internal fun ClinicServer.checkActionsForMobile(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.json.str("barcode")
    val guids = call.json.getAsJsonArray("GUIDs")?.map { it.asString } ?: emptyList()
    val known = guids.mapNotNull { state.actions[it] }.filter { it.barcode == barcode }
    return ok(linkedMapOf(
        "ClinicId" to state.clinicId,
        "Actions" to known.filter { it.data != null }.map {
            linkedMapOf("ActionGUID" to it.guid, "ActionType" to it.type, "Data" to it.data,
                "ActionSourceData" to linkedMapOf("ClinicId" to state.clinicId, "Barcode" to it.barcode,
                    "Phone" to normalizePhone(call.json.str("phone"))))
        },
        "NotFoundedActions" to guids.filter { guid -> known.none { it.guid == guid } },
    ))
}

/** The patient's answer to a reception reminder: 11 confirms the record, 12 cancels it, 14 asks for help. */
internal fun ClinicServer.confirmRecordAnswer(call: ClinicServer.Call): ClinicServer.Reply {
    val record = state.records.firstOrNull { it.guid == call.json.str("recordGUID") && it.barcode == call.json.str("barcode") }
        ?: return ClinicServer.Reply(404, mapOf("message" to "Запись не найдена"))
    when (call.json.int("confirmationState")) {
        11 -> record.confirmed = true
        12 -> record.cancelled = true
    }
    state.confirmations.add(call.json)
    return ok(null)
}
