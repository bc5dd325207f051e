// Stand-in for the clinic's server, booking area: doctors' free days and time cells computed from
// each doctor's weekly schedule in clinic.json and the records already booked, the basket with the
// clinic's prices, internet records (create, confirm), orders and the acquiring (payment) page.
// The payment page only ever answers "unpaid": nothing the app can reach marks an order paid; a
// test does it through markOrderPaid.
package clinicserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID

/** An order (счёт) for an internet record; paid only through the test hook. */
internal class Order(val number: String, val recordId: Int, val sum: Double, val date: String, var paid: Boolean = false)

/** The acquiring page's answer: an HTML page, or a redirect when [location] is set. */
internal class RawPage(val html: String, val location: String? = null)

private class KindJson(val id: Int, val name: String, val description: String?, val processType: String, val receptionKind: Int, val forwardToWebLK: Int?)
private class KindsFile(val serviceKinds: List<KindJson>)

private const val DAYS_AHEAD = 30L

/** Test hook: the acquiring page takes the payment of order [orderNumber]; false when there is no such order. */
@Synchronized
fun ClinicServer.markOrderPaid(orderNumber: String): Boolean {
    val order = state.orders.firstOrNull { it.number == orderNumber } ?: return false
    order.paid = true
    state.records.firstOrNull { it.id == order.recordId }?.paid = true
    return true
}

/** Reception documents signed for the record [recordGUID] (codes the patient entered), for tests. */
@Synchronized
fun ClinicServer.signedDocuments(recordGUID: String): Int = state.signedRecords.count { it == recordGUID }

private fun kinds(): List<KindJson> = Gson().fromJson(File(ClinicState.DATA_FILE).readText(), KindsFile::class.java).serviceKinds

private fun kindJson(kind: KindJson) = linkedMapOf(
    "id" to kind.id, "name" to kind.name, "description" to kind.description.orEmpty(),
    "processType" to kind.processType, "receptionKind" to kind.receptionKind, "forwardToWebLK" to kind.forwardToWebLK,
)

internal fun ClinicServer.getServiceKinds(call: ClinicServer.Call): ClinicServer.Reply {
    val receptionKind = call.query.entries.firstOrNull { it.key.equals("RECEPTION_KIND", true) }?.value?.toIntOrNull() ?: 0
    val used = state.data.specialities.filter { s -> state.data.workers.any { s.id in it.specialities } }.map { it.serviceKind }
    return ok(kinds().filter { it.id in used && (receptionKind == 0 || it.receptionKind == receptionKind) }.map(::kindJson))
}

internal fun ClinicServer.getWorkerServiceKinds(call: ClinicServer.Call): ClinicServer.Reply {
    val worker = state.worker(call.params[1].toIntOrNull() ?: 0) ?: return ok(emptyList<Any>())
    val used = worker.specialities.mapNotNull(state::speciality).map { it.serviceKind }
    return ok(kinds().filter { it.id in used }.map(::kindJson))
}

internal fun ClinicServer.medicJson(worker: Worker) = linkedMapOf(
    "id" to worker.workerId, "name" to worker.fio(), "photo" to worker.photo, "desc" to worker.description.orEmpty(),
    "specialization" to worker.specialization.orEmpty(), "qualification" to worker.qualification.orEmpty(),
    "services" to state.data.services.filter { it.doct_id in worker.specialities }.joinToString("\n") { it.name },
    "onlyPrepaid" to worker.recordPrepaidOnly, "workWith" to worker.workWith, "workWithAdult" to worker.workWithAdult,
    "workWithPediatrician" to worker.workWithPediatrician, "workWithPediatricianFrom" to worker.workWithPediatricianFrom,
    "workWithPediatricianTo" to worker.workWithPediatricianTo, "denyRecordCancel" to worker.denyRecordCancel,
    "DOCT_IDs" to worker.specialities, "postName" to worker.postName, "postType" to worker.postType, "experience" to worker.experience,
)

internal fun ClinicServer.getMedic(call: ClinicServer.Call): ClinicServer.Reply {
    val worker = state.worker(call.params[1].toIntOrNull() ?: 0) ?: return ClinicServer.Reply(404, mapOf("message" to "Врач не найден"))
    return ok(medicJson(worker))
}

private fun ClinicServer.workersFor(branchId: Int, doctorId: Int, services: List<Int>) = state.data.workers.filter { w ->
    (branchId <= 0 || branchId in w.branchIDs) && (doctorId <= 0 || doctorId in w.specialities) &&
        services.all { id -> state.service(id)?.doct_id in w.specialities }
}

internal fun ClinicServer.getMedics(call: ClinicServer.Call): ClinicServer.Reply =
    ok(workersFor(call.params[1].toIntOrNull() ?: 0, call.params[2].toIntOrNull() ?: 0, emptyList()).map { medicJson(it) })

internal fun ClinicServer.getMedicsForServices(call: ClinicServer.Call): ClinicServer.Reply {
    val services = call.json.getAsJsonArray("services")?.map { it.asInt }.orEmpty()
    return ok(workersFor(call.json.int("branchId") ?: 0, call.json.int("doctId") ?: 0, services).map { medicJson(it) })
}

/** The specialities (the app's "doctors") with the asked ids, as a promotion's or a message's booking starts on them. */
internal fun ClinicServer.getSpecialitiesByIds(call: ClinicServer.Call): ClinicServer.Reply {
    val ids = call.json.getAsJsonArray("doctorIds")?.map { it.asInt }.orEmpty()
    val specialities = if (call.json.int("medorgId") != state.clinicId) emptyList() else state.data.specialities.filter { it.id in ids }
    return ok(mapOf("doctors" to specialities.map { speciality -> specialityJson(speciality, state.data.services.filter { it.doct_id == speciality.id }) }))
}

internal fun ClinicServer.getDoctorBranches(call: ClinicServer.Call): ClinicServer.Reply {
    val doctorId = call.params[1].toIntOrNull() ?: 0
    val ids = workersFor(0, doctorId, emptyList()).flatMap { it.branchIDs }.toSet()
    return ok(state.data.branches.filter { it.branchId in ids }.map { linkedMapOf("id" to it.branchId, "name" to it.name) })
}

internal fun ClinicServer.getDoctorServices(call: ClinicServer.Call): ClinicServer.Reply {
    val doctorId = call.params[1].toIntOrNull() ?: 0
    return ok(state.data.services.filter { it.doct_id == doctorId }.map(::serviceJson))
}

/** One cell of a worker's day: start time and whether no record holds it and it has not passed. */
private class Cell(val date: LocalDate, val start: LocalTime, val end: LocalTime, val branchId: Int, val free: Boolean)

private fun ClinicServer.cells(worker: Worker, date: LocalDate, branchId: Int): List<Cell> {
    val now = LocalDateTime.now()
    return worker.schedule.filter { it.weekday == date.dayOfWeek.value && (branchId <= 0 || it.branchId == branchId) }.flatMap { hours ->
        val from = LocalTime.parse(hours.from)
        val to = LocalTime.parse(hours.to)
        generateSequence(from) { it.plusMinutes(worker.receptionMinutes.toLong()) }
            .takeWhile { !it.plusMinutes(worker.receptionMinutes.toLong()).isAfter(to) && !it.isBefore(from) }
            .map { start ->
                val taken = state.records.any {
                    !it.cancelled && it.workerId == worker.workerId && it.date == date && it.time == start.toString()
                }
                Cell(date, start, start.plusMinutes(worker.receptionMinutes.toLong()), hours.branchId,
                    !taken && date.atTime(start).isAfter(now))
            }.toList()
    }
}

internal fun ClinicServer.getFreeDays(call: ClinicServer.Call): ClinicServer.Reply {
    val branchId = call.json.int("branchId") ?: 0
    val services = call.json.getAsJsonArray("services")?.map { it.asInt }.orEmpty()
    val workerId = call.json.int("workerId") ?: 0
    val workers = workersFor(branchId, call.json.int("doctorId") ?: 0, services).filter { workerId <= 0 || it.workerId == workerId }
    val today = LocalDate.now()
    return ok(mapOf("WorkerWorkingDaysList" to workers.map { worker ->
        val days = (0..DAYS_AHEAD).map { today.plusDays(it) }.flatMap { day ->
            cells(worker, day, branchId).filter { it.free }.map { it.branchId }.distinct().map { day to it }
        }
        linkedMapOf("Work_ID" to worker.workerId,
            "WorkingDayList" to days.map { (day, branch) -> linkedMapOf("FreeDay" to day.toString(), "Branch_ID" to branch) })
    }.filter { (it["WorkingDayList"] as List<*>).isNotEmpty() }))
}

internal fun ClinicServer.getWorkerCells(call: ClinicServer.Call): ClinicServer.Reply {
    val branchId = call.json.int("branch_id") ?: 0
    val workerId = call.json.int("worker_id") ?: 0
    val doctorId = call.json.int("doctor_id") ?: 0
    val services = call.json.getAsJsonArray("services")?.map { it.asInt }.orEmpty()
    val start = call.json.str("date_start")?.take(10)?.let(LocalDate::parse) ?: LocalDate.now()
    val end = call.json.str("date_end")?.take(10)?.let(LocalDate::parse) ?: start
    val workers = workersFor(branchId, doctorId, services).filter { workerId <= 0 || it.workerId == workerId }
    return ok(linkedMapOf("message" to "", "success" to true, "workers" to workers.map { worker ->
        linkedMapOf(
            "work_id" to worker.workerId, "work_surname" to worker.surname, "work_name" to worker.name,
            "work_patronimic" to worker.patronimic, "reception_duration" to worker.receptionMinutes,
            "schedule" to generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.flatMap { day ->
                worker.schedule.filter { it.weekday == day.dayOfWeek.value && (branchId <= 0 || it.branchId == branchId) }.map { hours ->
                    linkedMapOf(
                        "worker_id" to worker.workerId, "sched_id" to hours.weekday, "medorg_id" to state.clinicId,
                        "branch_id" to hours.branchId, "doctor_id" to doctorId, "time_begin" to hours.from, "time_end" to hours.to,
                        "date" to day.toString(),
                        "cells" to cells(worker, day, hours.branchId).map {
                            linkedMapOf("date" to day.toString(), "time_start" to it.start.toString(), "time_end" to it.end.toString(),
                                "free" to it.free, "branch_id" to it.branchId)
                        },
                    )
                }
            }.toList(),
        )
    }))
}

private fun ClinicServer.discounted(sum: Double, barcode: String?) =
    Math.round(sum * (100 - (barcode?.let(state::patient)?.discount ?: 0.0))) / 100.0

private fun ClinicServer.basketServices(json: JsonObject) = json.getAsJsonArray("services")?.mapNotNull { item ->
    val row = item.asJsonObject
    val service = state.service(row.int("servId") ?: 0) ?: return@mapNotNull null
    service to (row.int("count") ?: 1)
}.orEmpty()

internal fun ClinicServer.prepareBasket(call: ClinicServer.Call): ClinicServer.Reply {
    val services = basketServices(call.json)
    val total = services.sumOf { (service, count) -> service.price * count }
    return ok(linkedMapOf(
        "sumTotal" to total, "sumDiscount" to discounted(total, call.json.str("barcode")),
        "services" to services.map { (service, count) -> linkedMapOf("servId" to service.id, "count" to count, "price" to service.price) },
    ))
}

private fun failure(code: Int, message: String) =
    ClinicServer.Reply(200, linkedMapOf("idr" to 0, "guid" to "", "errorMessage" to message, "errorCode" to code, "success" to false))

internal fun ClinicServer.createRecord(call: ClinicServer.Call): ClinicServer.Reply {
    val json = call.json
    val worker = state.worker(json.int("WORK_ID") ?: 0) ?: return failure(10, "Врач не найден")
    val doctorId = json.int("DOCT_ID") ?: 0
    val branchId = json.int("BRA_ID") ?: 0
    val date = json.str("Date")?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return failure(10, "Не указана дата записи")
    val barcode = json.str("clientCardNumber")
    if (barcode == null || state.patient(barcode) == null) return failure(10, "Пациент не найден в клинике")
    if (doctorId !in worker.specialities || branchId !in worker.branchIDs) return failure(10, "Врач не ведёт такой приём в этом филиале")
    val time = json.str("timeInterval")?.substringBefore('-')?.trim().orEmpty()
    if (state.speciality(doctorId)?.recordWithoutTime != true) {
        val cell = cells(worker, date, branchId).firstOrNull { it.start.toString() == time }
            ?: return failure(10, "Врач не принимает в это время")
        if (!cell.free) return failure(1, "Выбранное время уже занято. Выберите другое время.")
    }
    val services = basketServices(json).map { (service, count) -> service.id to count }
    val record = Record(state.records.maxOfOrNull { it.id }?.plus(1) ?: 1, UUID.randomUUID().toString(), barcode, branchId,
        worker.workerId, doctorId, date, time, services)
    state.records.add(record)
    return ok(linkedMapOf("idr" to record.id, "guid" to record.guid, "errorMessage" to null, "errorCode" to 0, "success" to true))
}

internal fun ClinicServer.confirmRecord(call: ClinicServer.Call): ClinicServer.Reply {
    state.records.firstOrNull { it.guid == call.json.str("recordGUID") && it.barcode == call.json.str("barcode") && !it.cancelled }
        ?: return ok(linkedMapOf("errorMessage" to "Запись не найдена", "errorCode" to 10, "success" to false))
    // The internet record now waits for the clinic, which approves it later (approveRecord).
    return ok(linkedMapOf("errorMessage" to null, "errorCode" to 0, "success" to true))
}

internal fun ClinicServer.createWebOrder(call: ClinicServer.Call): ClinicServer.Reply {
    val record = state.records.firstOrNull { it.id == call.json.int("idr") && !it.cancelled }
        ?: return ClinicServer.Reply(400, mapOf("message" to "Запись не найдена"))
    return orderReply(record, listOfNotNull(call.json.str("familyName"), call.json.str("name"), call.json.str("patronymic")).joinToString(" "))
}

/** The order of a booked visit, paid from its details page: made from the record as the booking chain's. */
internal fun ClinicServer.createReceptionOrder(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "recordGUID")?.takeIf { !it.cancelled }
        ?: return ClinicServer.Reply(400, mapOf("message" to "Запись не найдена"))
    return orderReply(record, listOfNotNull(call.json.str("surname"), call.json.str("name"), call.json.str("patronimic")).joinToString(" "))
}

private fun ClinicServer.orderReply(record: Record, person: String): ClinicServer.Reply {
    val sum = discounted(record.services.sumOf { (id, count) -> (state.service(id)?.price ?: 0.0) * count }, record.barcode)
    val order = state.orders.firstOrNull { it.recordId == record.id }
        ?: Order("${record.id}-${state.orders.size + 1}", record.id, sum, nowText()).also { state.orders.add(it) }
    val lines = record.services.mapNotNull { (id, count) -> state.service(id)?.let { "<li>${it.name} × $count — ${it.price} ₽</li>" } }
    return ok(linkedMapOf(
        "internetEntryGUID" to record.guid,
        "order" to linkedMapOf("orderNumber" to order.number, "orderDate" to order.date, "orderSum" to order.sum,
            "paymentStatus" to order.paid, "paymentUrl" to "http://localhost:$port/payment/${order.number}"),
        "document" to linkedMapOf("content" to "<html><body><h3>Заказ № ${order.number}</h3><p>Пациент: $person</p>" +
            "<ul>${lines.joinToString("")}</ul><p>К оплате: ${order.sum} ₽</p></body></html>"),
    ))
}

/** The acquiring page: "not paid" until a test marks the order paid, then a redirect to the success address. */
internal fun ClinicServer.paymentPage(call: ClinicServer.Call): ClinicServer.Reply {
    val order = state.orders.firstOrNull { it.number == call.params[0] }
        ?: return ClinicServer.Reply(404, RawPage("<html><body>Заказ не найден</body></html>"))
    if (order.paid) return ClinicServer.Reply(302, RawPage("", "http://localhost:$port/sberredirect/success?orderNumber=${order.number}"))
    return ok(RawPage("<html><head><meta http-equiv=\"refresh\" content=\"5\"></head><body><h3>Оплата заказа № ${order.number}</h3>" +
        "<p>Сумма: ${order.sum} ₽</p><p>Заказ не оплачен</p></body></html>"))
}

internal fun ClinicServer.paymentSuccess(call: ClinicServer.Call): ClinicServer.Reply =
    ok(RawPage("<html><body>Оплата заказа № ${call.query["orderNumber"].orEmpty()} прошла успешно</body></html>"))

/** The clinic signs the visit's documents (specification and consent): their PDFs come as the action's result (14). */
internal fun ClinicServer.signReceptionDocument(call: ClinicServer.Call): ClinicServer.Reply {
    val record = recordOf(call, "recordGUID") ?: return ClinicServer.Reply(400, mapOf("message" to "Запись не найдена"))
    if (call.json.str("code").isNullOrBlank()) return ClinicServer.Reply(400, mapOf("message" to "Не указан код подтверждения"))
    state.signedRecords.add(record.guid)
    val lines = listOf("Record ${record.guid}", "Patient card ${record.barcode}", "Visit ${record.date} ${record.time}",
        "Services: " + record.services.joinToString { (id, count) -> "$id x $count" })
    val docs = listOf(
        transferItem("Спецификация на оказываемые услуги", "specification_${record.date}.pdf", listOf("Specification") + lines),
        transferItem("Согласие на медицинское вмешательство", "consent_${record.date}.pdf", listOf("Informed consent") + lines),
    )
    return actionReply(record.barcode, 14, linkedMapOf("guid" to record.guid, "success" to true, "error" to null, "signedEDocuments" to docs))
}
