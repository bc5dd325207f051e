// Stand-in for the clinic's server (the real one can't be had): the patient's reception records,
// their cancellation, reviews, medical documents (extracts as small PDFs the server writes itself),
// the results of patient actions (CheckActionsForMobile) and the questionnaires.
package clinicserver

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID

// ---- Test hooks ------------------------------------------------------------------------------

/**
 * Books a visit for the patient with [barcode] on [date] at [time] ("HH:mm") with the doctor
 * [workerId] (his first speciality or [speciality], his first branch, its first service); a past date makes it a visit of the history.
 * Returns the record's guid.
 */
fun ClinicServer.addRecord(
    barcode: String, date: LocalDate, time: String = "10:00",
    workerId: Int = state.data.workers.first().workerId, confirmed: Boolean = true, speciality: Int? = null,
): String = synchronized(this) {
    val worker = state.worker(workerId) ?: error("no worker $workerId")
    val doctorId = speciality ?: worker.specialities.first()
    val service = state.data.services.first { it.doct_id == doctorId }
    val record = Record(
        state.records.size + 1, UUID.randomUUID().toString(), barcode, worker.branchIDs.first(), workerId, doctorId,
        date, time, listOf(service.id to 1), confirmed = confirmed,
    )
    state.records.add(record)
    record.guid
}

/** The clinic approves the visit with [guid] that the patient booked: it leaves "waiting" for "approved". */
fun ClinicServer.approveRecord(guid: String): Unit = synchronized(this) {
    state.records.first { it.guid == guid }.confirmed = true
}

/** The record with [guid] as the server holds it: (cancelled, rating, review). */
fun ClinicServer.recordState(guid: String): Triple<Boolean, Int?, String?>? = synchronized(this) {
    state.records.firstOrNull { it.guid == guid }?.let { Triple(it.cancelled, it.rating, it.review) }
}

/** The patient fills in questionnaire [questionaryId] (for the reception [recordGUID] if given). */
fun ClinicServer.completeForm(barcode: String, questionaryId: Int, content: String, recordGUID: String? = null): String =
    synchronized(this) {
        val form = CompletedForm(UUID.randomUUID().toString(), barcode, questionaryId, recordGUID, content, nowText())
        state.completedForms.add(form)
        form.guid
    }

// ---- Records -----------------------------------------------------------------------------------

internal fun ClinicServer.recordOf(call: ClinicServer.Call, field: String): Record? {
    val barcode = call.json.str("barcode")
    val guid = call.json.str(field)
    return state.records.firstOrNull { it.guid == guid && it.barcode == barcode }
}

internal fun ClinicServer.recordType(record: Record) = when {
    record.cancelled || record.date.isBefore(LocalDate.now()) -> "History"
    record.confirmed -> "Approved"
    else -> "Waiting"
}

internal fun ClinicServer.getReceptionRecord(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "guid") ?: return ClinicServer.Reply(404, mapOf("message" to "Запись не найдена"))
    return ok(recordJson(record, recordType(record)))
}

/** The visit whose clinic document is docId (a review message's objectId), of the patient asked. */
internal fun ClinicServer.getReceptionRecordByDocument(call: ClinicServer.Call): ClinicServer.Reply {
    val record = state.records.firstOrNull { it.id == call.json.int("docId") && it.barcode == call.json.str("barcode") }
        ?.takeIf { it.held } ?: return ClinicServer.Reply(404, mapOf("message" to "Документ не найден"))
    return ok(recordJson(record, recordType(record)))
}

/**
 * Cancels an upcoming visit; refused for a past or cancelled one, for a doctor whose records can't
 * be cancelled, and later than DenyCancelReceptionRecordHourCount hours before the visit.
 */
internal fun ClinicServer.cancelRecord(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "recordGUID")
    val start = record?.let { LocalDateTime.of(it.date, java.time.LocalTime.parse(it.time)) }
    val denyHours = state.data.options.firstOrNull { it.name == "DenyCancelReceptionRecordHourCount" }
        ?.value?.asString?.toLongOrNull() ?: 0
    val error = when {
        record == null || start == null -> "Запись на приём не найдена"
        record.cancelled -> "Запись уже отменена"
        start.isBefore(LocalDateTime.now()) -> "Приём уже состоялся"
        state.worker(record.workerId)?.denyRecordCancel == true -> "Отмена записи к этому врачу через приложение невозможна"
        denyHours > 0 && start.isBefore(LocalDateTime.now().plusHours(denyHours)) ->
            "Отменить запись можно не позднее, чем за $denyHours ч. до приёма"
        else -> null
    }
    if (error == null) record!!.cancelled = true
    return actionReply(call.json.str("barcode").orEmpty(), 6, linkedMapOf("success" to (error == null), "error" to error))
}

internal fun ClinicServer.setReview(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "recordGUID") ?: return ClinicServer.Reply(404, mapOf("message" to "Запись не найдена"))
    val rating = call.json.int("rating")
    if (rating == null || rating !in 1..5) return ClinicServer.Reply(400, mapOf("message" to "Оценка должна быть от 1 до 5"))
    record.rating = rating
    record.review = call.json.str("review")
    record.reviewDate = nowText()
    return ok(null)
}

// ---- Medical documents -------------------------------------------------------------------------

/** The extract of a past visit: a one-page PDF written by the server, sent through GetTransferData. */
internal fun ClinicServer.getMedicalData(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "recordGUID")
    if (record == null || !record.held)
        return actionReply(call.json.str("barcode").orEmpty(), 8, linkedMapOf(
            "guid" to call.json.str("recordGUID"), "items" to emptyList<Any>(), "success" to false,
            "error" to "Выписка доступна только по состоявшимся приёмам",
        ))
    val worker = state.worker(record.workerId)
    val lines = listOf(
        "Medical record extract",
        "Record ${record.guid}",
        "Patient card ${record.barcode}",
        "Visit ${record.date} ${record.time}",
        "Doctor ${worker?.workerId ?: 0}, speciality ${record.doctorId}",
        "Services: " + record.services.joinToString { (id, count) -> "$id x $count" },
    )
    val item = transferItem("Выписка из медицинской карты от ${record.date}", "vypiska_${record.date}.pdf", lines)
    return actionReply(call.json.str("barcode").orEmpty(), 8, linkedMapOf("guid" to record.guid, "items" to listOf(item), "error" to null, "success" to true))
}

/** A PDF of [lines] kept for GetTransferData: the item (EDocumentItem) the app downloads it by. */
internal fun ClinicServer.transferItem(name: String, fileName: String, lines: List<String>): Map<String, Any?> {
    val bytes = pdf(lines)
    val docGuid = UUID.randomUUID().toString()
    state.transferData[docGuid] = bytes
    val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
    return linkedMapOf("guid" to docGuid, "name" to name, "fileName" to fileName, "hash" to hash)
}

internal fun ClinicServer.getTransferData(call: ClinicServer.Call): ClinicServer.Reply {
    val bytes = state.transferData[call.json.str("dataGUID")]
        ?: return ClinicServer.Reply(404, mapOf("message" to "Файл не найден"))
    return ok(mapOf("data" to Base64.getEncoder().encodeToString(bytes)))
}

internal fun ClinicServer.deleteTransferData(call: ClinicServer.Call): ClinicServer.Reply {
    call.json.field("dataGUIDs")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { state.transferData.remove(it.asString) }
    return ok(null)
}

internal fun ClinicServer.getEMRTypes(call: ClinicServer.Call): ClinicServer.Reply =
    ok(state.data.specialities.map { linkedMapOf("id" to it.id, "name" to it.name) })

/** A minimal one-page PDF (Helvetica) holding [lines]. */
internal fun pdf(lines: List<String>): ByteArray {
    val text = lines.mapIndexed { i, line ->
        val safe = line.filter { it.code in 32..126 }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        "BT /F1 12 Tf 50 ${780 - i * 20} Td ($safe) Tj ET"
    }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body ->
        val offset = out.length
        out.append("${i + 1} 0 obj\n$body\nendobj\n")
        offset
    }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.US_ASCII)
}

// ---- Actions -----------------------------------------------------------------------------------

// ---- Questionnaires ----------------------------------------------------------------------------

internal fun ClinicServer.questionnaireJson(q: Questionnaire, barcode: String?) = linkedMapOf(
    "id" to q.id, "name" to q.name, "link" to "http://127.0.0.1:$port/${q.link}?barcode=$barcode",
    "uid" to q.uid, "questionaryType" to q.questionaryType, "comment" to q.comment,
)

internal fun ClinicServer.formInfoJson(form: CompletedForm) = linkedMapOf(
    "questionaryId" to form.questionaryId, "guid" to form.guid,
    "name" to state.data.questionnaires.orEmpty().firstOrNull { it.id == form.questionaryId }?.name.orEmpty(),
    "inputDate" to form.inputDate,
)

internal fun ClinicServer.getQuestionnairesList(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.json.str("barcode")
    if (state.patient(barcode.orEmpty()) == null) return ok(mapOf("questionnaires" to emptyList<Any>()))
    return ok(mapOf("questionnaires" to state.data.questionnaires.orEmpty()
        .filter { it.questionaryType == "1" }.map { questionnaireJson(it, barcode) }))
}

internal fun ClinicServer.getCompletedForms(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.json.str("barcode")
    return ok(mapOf("completedForms" to state.completedForms.filter { it.barcode == barcode }.map { formInfoJson(it) }))
}

internal fun ClinicServer.getCompletedForm(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.json.str("barcode")
    val form = state.completedForms.firstOrNull { it.guid == call.json.str("guid") && it.barcode == barcode }
        ?: return ClinicServer.Reply(404, mapOf("message" to "Анкета не найдена"))
    val questionnaire = state.data.questionnaires.orEmpty().firstOrNull { it.id == form.questionaryId }
    return ok(mapOf("completedForm" to linkedMapOf(
        "questionaryId" to form.questionaryId, "questionaryType" to (questionnaire?.questionaryType ?: "1"),
        "guid" to form.guid, "name" to questionnaire?.name.orEmpty(), "content" to form.content, "inputDate" to form.inputDate,
    )))
}

/** Questionnaires to fill before an upcoming visit. */
internal fun ClinicServer.getQuestionnairesListForReception(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "recordGUID")
    val list = if (record == null || record.cancelled || record.date.isBefore(LocalDate.now())) emptyList()
    else state.data.questionnaires.orEmpty().filter { it.questionaryType == "11" }
    return ok(linkedMapOf("recordGUID" to call.json.str("recordGUID"), "questionnaires" to list.map { questionnaireJson(it, record?.barcode) }))
}

internal fun ClinicServer.getCompletedFormsForReception(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.json.str("barcode")
    val guid = call.json.str("recordGUID")
    return ok(linkedMapOf("recordGUID" to guid, "completedForms" to state.completedForms
        .filter { it.barcode == barcode && it.recordGUID == guid }.map { formInfoJson(it) }))
}
