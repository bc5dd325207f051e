// Stand-in for the clinic's server: the profile area (patient data, e-mail, identity document,
// contract and EGISZ signing, DMS policies, deleting an account, tax certificates) and the
// actions mechanism that answers the requests the clinic works on (CheckActionsForMobile).
package clinicserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

/** A request the clinic has worked on: its answer waits for CheckActionsForMobile. */

/** What the profile area keeps on the server. */
internal class ProfileState {
    val emails = mutableMapOf<String, String>()                 // barcode -> confirmed e-mail
    val emailCodes = mutableMapOf<String, Pair<String, String>>() // barcode -> (e-mail, code)
    val lastEmailCodes = mutableMapOf<String, String>()          // barcode -> last code sent
    val identityDocs = mutableMapOf<String, JsonObject>()        // barcode -> identity document
    val snils = mutableMapOf<String, String>()
    val contractEndDates = mutableMapOf<String, String>()        // barcode -> end of the signed contract
    val sendToEGISZ = mutableMapOf<String, Boolean>()
    val dmsPolicies = mutableMapOf<String, MutableList<JsonObject>>()
    var nextDmsId = 1
    var nextTaxationId = 1
    val deleteCodes = mutableMapOf<String, String>()             // phone -> code
    val deletedBarcodes = mutableSetOf<String>()
}

private fun ClinicServer.profile() = state.profile

private fun ClinicServer.Call.barcode() = json.str("barcode").orEmpty()

private fun ClinicServer.knownPatient(barcode: String) =
    state.patient(barcode)?.takeIf { barcode !in profile().deletedBarcodes }

private fun unknownPatient(barcode: String) = ClinicServer.Reply(400, mapOf("message" to "Пациент с картой $barcode не найден"))

internal fun ClinicServer.profileClientCardInfo(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    val patient = knownPatient(barcode) ?: return unknownPatient(barcode)
    val endDate = profile().contractEndDates[barcode]
    return ok(linkedMapOf(
        "medorgId" to state.clinicId, "barcode" to barcode, "phone" to patient.phone,
        "discount" to patient.discount, "bonusPoints" to patient.bonusPoints, "useBonusPoints" to (patient.bonusPoints > 0),
        "contractSigned" to (endDate != null), "email" to profile().emails[barcode],
        // with a contract and no consent on record the clinic does not send the patient's data to EGISZ
        "sendToEGISZ" to (profile().sendToEGISZ[barcode] ?: endDate?.let { false }), "contractEndDate" to endDate, "expireBonusPoints" to clinicsExpiringBonuses(barcode),
    ))
}

/** "Sends" a code to the address; the code is written to the log. */
internal fun ClinicServer.profileSendEmail(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    val email = call.json.str("email").orEmpty()
    if (knownPatient(barcode) == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return ok(mapOf("Success" to false))
    val code = "%04d".format(Random.nextInt(10000))
    profile().emailCodes[barcode] = email to code
    profile().lastEmailCodes[barcode] = code
    ClinicServer.log("Письмо на $email: код подтверждения $code")
    return ok(mapOf("Success" to true))
}

internal fun ClinicServer.profileConfirmEmail(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    val sent = profile().emailCodes[barcode]
    if (sent == null || sent.second != call.json.str("code")) return ok(mapOf("Success" to false))
    profile().emailCodes.remove(barcode)
    profile().emails[barcode] = sent.first
    return ok(mapOf("Success" to true))
}

/** The clinic checks the document against its card: a passport number must have 6 digits, a SNILS 11. */
internal fun ClinicServer.profileSendIdentityData(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    val doc = call.json.obj("identityDocument") ?: return ClinicServer.Reply(400, mapOf("message" to "Не передан документ"))
    if (knownPatient(barcode) == null) return unknownPatient(barcode)
    val snils = call.json.str("snils")?.filter { it.isDigit() }
    val number = doc.str("number").orEmpty()
    val errorCode = when {
        doc.int("docType") == 21 && number.filter { it.isDigit() }.length != 6 -> "IdentityNumberMismatch"
        !snils.isNullOrEmpty() && snils.length != 11 -> "SnilsMismatch"
        else -> "None"
    }
    val success = errorCode == "None"
    if (success) {
        profile().identityDocs[barcode] = doc
        if (!snils.isNullOrEmpty()) profile().snils[barcode] = snils
        call.json.str("sendToEGISZ")?.let { profile().sendToEGISZ[barcode] = it.toBoolean() }
    }
    val error = when (errorCode) { "IdentityNumberMismatch" -> "Неверный номер документа"; "SnilsMismatch" -> "Неверный СНИЛС"; else -> "" }
    return actionReply(barcode, 18,
        linkedMapOf("barcode" to barcode, "success" to success, "error" to error, "errorCode" to errorCode))
}

private fun ClinicServer.policyJson(id: Int, insOrgId: Int, number: String, begin: String?, end: String?): JsonObject {
    val org = state.data.insuranceOrganizations.first { it.int("id") == insOrgId }
    return gson.toJsonTree(linkedMapOf("id" to id, "insuranceOrganization" to org, "number" to number, "beginDate" to begin, "endDate" to end)).asJsonObject
}

internal fun ClinicServer.profileGetDMSPolicies(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    return ok(linkedMapOf("medorgId" to state.clinicId, "barcode" to barcode, "phone" to call.json.str("phone"),
        "dmsPolicies" to profile().dmsPolicies[barcode].orEmpty()))
}

/** The clinic accepts a policy of an insurance organisation it works with (errorCode 2 otherwise). */
internal fun ClinicServer.profileSendDMSPolicy(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    if (knownPatient(barcode) == null) return unknownPatient(barcode)
    val insOrgId = call.json.int("insOrgId") ?: 0
    val number = call.json.str("number").orEmpty()
    val begin = call.json.str("beginDate")
    val end = call.json.str("endDate")
    val known = state.data.insuranceOrganizations.any { it.int("id") == insOrgId }
    val id = if (known) profile().nextDmsId++ else 0
    if (known) profile().dmsPolicies.getOrPut(barcode) { mutableListOf() }.add(policyJson(id, insOrgId, number, begin, end))
    return actionReply(barcode, 20, linkedMapOf(
        "barcode" to barcode, "id" to id, "insOrgId" to insOrgId, "number" to number, "beginDate" to begin, "endDate" to end,
        "success" to known, "error" to if (known) null else "Страховая организация $insOrgId не найдена", "errorCode" to if (known) 0 else 2))
}

/** A policy is active on the date when it has begun (or has no start) and has not ended (or has no end). */
internal fun ClinicServer.profileHasActiveDMSPolicy(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    val date = call.json.str("date").orEmpty().take(10)
    val active = profile().dmsPolicies[barcode].orEmpty().any {
        val begin = it.str("beginDate")?.let(::isoDate)
        val end = it.str("endDate")?.let(::isoDate)
        (begin == null || begin <= date) && (end == null || end >= date)
    }
    return ok(linkedMapOf("medorgId" to state.clinicId, "barcode" to barcode, "phone" to call.json.str("phone"), "hazActiveDMSPolicy" to active))
}

/** "dd.MM.yyyy" or "yyyy-MM-dd..." as "yyyy-MM-dd". */
private fun isoDate(text: String): String =
    if (Regex("\\d{2}\\.\\d{2}\\.\\d{4}").matches(text)) text.split('.').reversed().joinToString("-") else text.take(10)

private fun ClinicServer.printForm(call: ClinicServer.Call, title: String, person: JsonObject? = call.json.obj("person")): ClinicServer.Reply {
    person ?: return ClinicServer.Reply(400, mapOf("message" to "Не переданы данные пациента"))
    val legal = call.json.obj("legalPerson")
    val fio = { p: JsonObject -> listOfNotNull(p.str("surname"), p.str("name"), p.str("patronimic")).joinToString(" ") }
    val content = "<html><body><h3>$title</h3><p>${state.data.clinic.str("legalName")} и пациент ${fio(person)}, " +
        "${person.str("bornDate")} г. р.${legal?.let { ", в лице законного представителя ${fio(it)}" } ?: ""}.</p></body></html>"
    return ok(linkedMapOf("medorgId" to state.clinicId, "document" to mapOf("content" to content)))
}

internal fun ClinicServer.profilePersonContract(call: ClinicServer.Call) = printForm(call, "Договор на оказание медицинских услуг")

/** The personal-data agreement for the person the request names (its own fields, not a "person"). */
internal fun ClinicServer.profilePersonalAgreement(call: ClinicServer.Call) =
    printForm(call, "Согласие на обработку персональных данных", call.json.takeIf { it.str("surname") != null })

internal fun ClinicServer.profileEGISZForm(call: ClinicServer.Call) =
    printForm(call, if (call.json.int("requestType") == 1) "Отказ от передачи сведений в ЕГИСЗ" else "Согласие на передачу сведений в ЕГИСЗ")

/** A small PDF with one line of text, kept for GetTransferData; returns its EDocumentItem. */
private fun ClinicServer.addPdf(name: String, text: String): Map<String, String> {
    val stream = "BT /F1 12 Tf 50 780 Td (${text.replace("(", "[").replace(")", "]")}) Tj ET"
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    val bytes = out.toString().toByteArray(Charsets.ISO_8859_1)
    val guid = UUID.randomUUID().toString()
    state.transferData[guid] = bytes
    val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
    return linkedMapOf("guid" to guid, "name" to name, "fileName" to "$guid.pdf", "hash" to hash)
}

/** Signing (requestType 1) or re-requesting (2) the contract: valid only with the code the server sent. */
internal fun ClinicServer.profileSignPersonContract(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    if (knownPatient(barcode) == null) return unknownPatient(barcode)
    val phone = normalizePhone(call.json.str("phone"))
    val signed = call.json.int("requestType") == 2 && profile().contractEndDates[barcode] != null ||
        takeCode(phone, call.json.str("code"), "sign")
    if (signed && profile().contractEndDates[barcode] == null)
        profile().contractEndDates[barcode] = java.time.LocalDate.now().plusYears(1).toString()
    return actionReply(barcode, 16, linkedMapOf("success" to signed, "error" to if (signed) "" else "Неверный код подтверждения",
        "endDate" to profile().contractEndDates[barcode],
        "signedEDocuments" to if (signed) listOf(addPdf("Договор", "Contract $barcode")) else emptyList()))
}

/** EGISZ refusal (requestType 1) or consent (2), signed with the code the server sent. */
internal fun ClinicServer.profileSignEGISZ(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    if (knownPatient(barcode) == null) return unknownPatient(barcode)
    val phone = normalizePhone(call.json.str("phone"))
    val signed = takeCode(phone, call.json.str("code"), "sign")
    if (signed) profile().sendToEGISZ[barcode] = call.json.int("requestType") != 1
    return actionReply(barcode, 26, linkedMapOf("success" to signed, "sendToEGISZ" to profile().sendToEGISZ[barcode],
        "error" to if (signed) null else "Неверный код подтверждения",
        "signedEDocuments" to if (signed) listOf(addPdf("ЕГИСЗ", "EGISZ $barcode")) else emptyList()))
}

/** Answers the actions the clinic has worked on; guids it never issued are "not found". */
internal fun ClinicServer.profileDeleteUser(call: ClinicServer.Call): ClinicServer.Reply {
    val phone = normalizePhone(call.json.str("phone"))
    if (state.accounts[phone] == null) return ok(linkedMapOf("code" to null, "success" to false))
    sendCode(phone, "delete")
    return ok(linkedMapOf("code" to null, "success" to true))
}

/** A confirmed deletion closes the phone's account and forgets its patients. */
internal fun ClinicServer.profileConfirmDeleteUser(call: ClinicServer.Call): ClinicServer.Reply {
    val phone = normalizePhone(call.json.str("phone"))
    if (!takeCode(phone, call.json.str("code"), "delete")) return ClinicServer.Reply(400, mapOf("message" to "Неверный код подтверждения"))
    state.accounts.remove(phone)
    state.tokens.values.removeAll { it == phone }
    profile().deletedBarcodes += state.data.patients.filter { it.phone == phone }.map { it.barcode }
    return ok(mapOf("success" to true))
}

/**
 * The clinic sums the patient's paid visits of the year (from the records) and issues the
 * certificate as a PDF; with nothing paid there is nothing to include.
 */
internal fun ClinicServer.profileGetTaxation(call: ClinicServer.Call): ClinicServer.Reply {
    val barcode = call.barcode()
    val year = call.json.int("year") ?: 0
    val payer = call.json.obj("payer")
    val patient = call.json.obj("patient")
    if (payer == null || patient == null) return ClinicServer.Reply(400, mapOf("message" to "Не указан плательщик или пациент"))
    val patientBarcode = patient.str("barcode") ?: barcode
    val sum = state.records.filter { it.barcode == patientBarcode && it.paid && it.date.year == year }
        .sumOf { r -> r.services.sumOf { (id, count) -> (state.service(id)?.price ?: 0.0) * count } }.toFloat()
    val payerFIO = listOfNotNull(payer.str("surname"), payer.str("name"), payer.str("patronimic")).joinToString(" ")
    val id = profile().nextTaxationId++
    val items = if (year in 2000..java.time.LocalDate.now().year)
        listOf(addPdf("Справка для налоговой за $year год", "Tax certificate $year, $payerFIO, sum $sum")) else emptyList()
    call.json.str("email")?.let { ClinicServer.log("Письмо на $it: справка для налоговой за $year год") }
    return actionReply(barcode, 22, linkedMapOf(
        "barcode" to barcode, "id" to id, "payerFIO" to payerFIO, "orderType" to if (year >= 2024) 2 else 1, "year" to year,
        "items" to items, "success" to items.isNotEmpty(), "error" to if (items.isEmpty()) "Некорректный год $year" else null,
        "errorCode" to if (items.isEmpty()) 1 else 0, "sum" to sum))
}

/** Test hook: the last e-mail confirmation code sent for the card [barcode]. */
fun ClinicServer.lastEmailCode(barcode: String): String? = synchronized(this) { state.profile.lastEmailCodes[barcode] }

/** Test hook: opens an account for [phone] (as registration does), so codes can be sent to it. */
fun ClinicServer.addAccount(phone: String) = synchronized(this) { state.accounts[normalizePhone(phone)] = Account(normalizePhone(phone), "") }

/** "Sends" a code for signing a document to the account's phone. */
internal fun ClinicServer.profileSignDocumentRequest(call: ClinicServer.Call): ClinicServer.Reply {
    val phone = normalizePhone(call.json.str("phone"))
    sendCode(phone, "sign")
    return ok(linkedMapOf("code" to null, "validationMode" to validationMode(), "success" to true))
}

/** Checks the signing code; it stays valid for the signing request that follows. */
internal fun ClinicServer.profileSignDocumentConfirmation(call: ClinicServer.Call): ClinicServer.Reply {
    val sent = state.codes[normalizePhone(call.json.str("phone"))]
    return ok(mapOf("success" to (sent != null && sent.purpose == "sign" && sent.code == call.json.str("code"))))
}
