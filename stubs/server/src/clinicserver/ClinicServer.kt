// Stand-in for the clinic's server (the real one can't be had): a small HTTP server on this
// machine, reached by the app through its server_url setting. It loads stubs/server/clinic.json,
// keeps its state in memory and computes every answer from that state and the request.
// Codes and passwords that the real server sends by SMS are written to stdout instead.
package clinicserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.random.Random

class ClinicServer private constructor(val port: Int) {
    internal var state = ClinicState.load()
    internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val stopped = CountDownLatch(1)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(port), 0)

    internal class Call(val params: List<String>, val query: Map<String, String>, val body: String, val headers: Map<String, String> = emptyMap()) {
        val json: JsonObject by lazy {
            val element = if (body.isBlank()) null else JsonParser.parseString(body)
            if (element != null && element.isJsonObject) element.asJsonObject else JsonObject()
        }
        val form: Map<String, String> by lazy { parseParams(body) }
    }

    internal class Reply(val status: Int, val body: Any?)

    internal class Route(val method: String, pattern: String, val handler: (Call) -> Reply) {
        val parts = pattern.lowercase().split('/').filter { it.isNotEmpty() }
        fun match(method: String, path: List<String>): List<String>? {
            if (method != this.method || path.size != parts.size) return null
            val params = mutableListOf<String>()
            for ((part, segment) in parts.zip(path)) {
                if (part == "{}") params.add(segment) else if (part != segment) return null
            }
            return params
        }
    }

    private val routes = listOf(
        Route("POST", "/api/system/GetMobileAppData", ::getMobileAppData),
        Route("POST", "/api/system/GetOptions", ::getOptions),
        Route("POST", "/api/Mobile/Workers", ::getWorkers),
        Route("GET", "/api/Web/allService/{}", ::getAllServices),
        Route("GET", "/api/Web/allSpecForBranch/{}/{}", ::getSpecialities),
        Route("POST", "/api/ClientProfile/GetInsuranceOrganizations", ::getInsuranceOrganizations),
        Route("POST", "/api/notification/GetMessages", ::getMessages),
        Route("POST", "/api/reception/UserRecords", ::getUserRecords),
        Route("POST", "/api/system/AddToLog", ::addToLog),
        Route("POST", "/token", ::token),
        Route("POST", "/api/Mobile/PhoneConfirmationSec", ::phoneConfirmation),
        Route("POST", "/api/Mobile/CodeConfirmation", ::codeConfirmation),
        Route("POST", "/api/Mobile/ForgotPasswordSec", ::forgotPassword),
        Route("POST", "/api/Mobile/ConfirmForgotPassword", ::confirmForgotPassword),
        Route("POST", "/api/registration/authorization", ::authorization),
        Route("POST", "/api/registration/CheckAuthorization", ::checkAuthorization),
        // booking (BookingEndpoints.kt)
        Route("GET", "/api/Web/serviceKind/{}", ::getServiceKinds),
        Route("GET", "/api/Web/serviceKind/{}/{}", ::getWorkerServiceKinds),
        Route("GET", "/api/Web/medic/{}/{}", ::getMedic),
        Route("GET", "/api/Web/allmedicdesc/{}/{}/{}", ::getMedics),
        Route("POST", "/api/Web/allMedicForServicesDesc", ::getMedicsForServices),
        Route("POST", "/api/Web/getSpecialities", ::getSpecialitiesByIds),
        Route("GET", "/api/Web/clinic/{}/{}", ::getDoctorBranches),
        Route("GET", "/api/Web/allService/{}/{}", ::getDoctorServices),
        Route("POST", "/api/Web/firstFreeDaysAllMedicByWorkersForServices", ::getFreeDays),
        Route("POST", "/api/Web/WorkerCellsForServices", ::getWorkerCells),
        Route("POST", "/api/reception/PrepareInternetEntryBasket", ::prepareBasket),
        Route("POST", "/api/Web/createRecordMobile", ::createRecord),
        Route("POST", "/api/Web/confirmRecordMobile", ::confirmRecord),
        Route("POST", "/api/Web/CreateOrder", ::createWebOrder),
        Route("POST", "/api/reception/CreateOrder", ::createReceptionOrder),
        Route("GET", "/payment/{}", ::paymentPage),
        Route("GET", "/sberredirect/success", ::paymentSuccess),
        Route("POST", "/api/reception/SignReceptionDocument", ::signReceptionDocument),
        // profile area (ProfileEndpoints.kt)
        Route("POST", "/api/ClientProfile/ClientCardInfo", ::profileClientCardInfo),
        Route("POST", "/api/ClientProfile/SendEmailRequest", ::profileSendEmail),
        Route("POST", "/api/ClientProfile/ConfirmEmail", ::profileConfirmEmail),
        Route("POST", "/api/ClientProfile/SendIdentityData", ::profileSendIdentityData),
        Route("POST", "/api/ClientProfile/GetDMSPolicies", ::profileGetDMSPolicies),
        Route("POST", "/api/ClientProfile/SendDMSPolicy", ::profileSendDMSPolicy),
        Route("POST", "/api/ClientProfile/HazActiveDMSPolicy", ::profileHasActiveDMSPolicy),
        Route("POST", "/api/printForm/PersonContract", ::profilePersonContract),
        Route("POST", "/api/printForm/PersonalAgreement", ::profilePersonalAgreement),
        Route("POST", "/api/printForm/EGISZRefusal", ::profileEGISZForm),
        Route("POST", "/api/mobile/SignDocumentSec", ::profileSignDocumentRequest),
        Route("POST", "/api/mobile/SignDocumentConfirmation", ::profileSignDocumentConfirmation),
        Route("POST", "/api/ClientProfile/SignPersonDogovor", ::profileSignPersonContract),
        Route("POST", "/api/ClientProfile/SignEGISZRefusal", ::profileSignEGISZ),
        Route("POST", "/api/Mobile/DeleteUser", ::profileDeleteUser),
        Route("POST", "/api/Mobile/ConfirmDeleteUser", ::profileConfirmDeleteUser),
        Route("POST", "/api/ClientProfile/GetTaxation", ::profileGetTaxation),
        // notifications, push, actions
        Route("POST", "/api/notification/GetMessage", ::getMessage),
        Route("POST", "/api/notification/MarkMessagesAsReaded", ::markMessagesAsReaded),
        Route("POST", "/api/notification/DeleteMessages", ::deleteMessages),
        Route("POST", "/api/notification/onGoToRecordFromMessage", ::onGoToRecordFromMessage),
        Route("POST", "/api/notification/onCreateRecordFromMessage", ::onCreateRecordFromMessage),
        Route("POST", "/api/system/RegisterDevice", ::registerDevice),
        Route("POST", "/api/action/CheckActionsForMobile", ::checkActionsForMobile),
        Route("POST", "/api/reception/ConfirmRecord", ::confirmRecordAnswer),
        // clinics area (ClinicsEndpoints.kt)
        Route("GET", "/api/faq/get/{}", ::clinicsFAQ),
        Route("GET", "/api/feedback/Categories/{}", ::clinicsFeedbackCategories),
        Route("POST", "/api/feedback/CreateProblem", ::clinicsCreateProblem),
        Route("POST", "/api/feedback/GetProblemsInfo", ::clinicsProblemsInfo),
        Route("POST", "/api/feedback/GetProblem", ::clinicsProblem),
        Route("POST", "/api/feedback/AddMessageToProblem", ::clinicsAddProblemMessage),
        Route("POST", "/api/feedback/GetMessage", ::clinicsProblemMessage),
        Route("POST", "/api/feedback/MarkMessageAsReaded", ::clinicsMarkProblemMessageRead),
        Route("POST", "/api/promotion/GetPromotions", ::clinicsPromotions),
        Route("POST", "/api/promotion/GetPromotion", ::clinicsPromotion),
        Route("POST", "/api/promotion/GetPromotionContentItem", ::clinicsPromotionContentItem),
        Route("POST", "/api/promotion/OnShowPromotion", ::clinicsOnShowPromotion),
        Route("POST", "/api/promotion/OnGoToRecordFromPromotion", ::clinicsOnGoToRecordFromPromotion),
        Route("POST", "/api/promotion/onCreateRecordFromPromotion", ::clinicsOnCreateRecordFromPromotion),
        // receptions, medical documents, actions, questionnaires (ReceptionsEndpoints.kt)
        Route("POST", "/api/reception/ReceptionRecord", ::getReceptionRecord),
        Route("POST", "/api/reception/ReceptionRecordByDocument", ::getReceptionRecordByDocument),
        Route("POST", "/api/reception/CancelRecord", ::cancelRecord),
        Route("POST", "/api/reception/SetReview", ::setReview),
        Route("POST", "/api/reception/GetMedicalData", ::getMedicalData),
        Route("POST", "/api/reception/GetTransferData", ::getTransferData),
        Route("POST", "/api/reception/DeleteTransferData", ::deleteTransferData),
        Route("GET", "/api/Web/medicalCardServiceType", ::getEMRTypes),
        Route("POST", "/api/questionary/QuestionnairesList", ::getQuestionnairesList),
        Route("POST", "/api/questionary/CompletedForms", ::getCompletedForms),
        Route("POST", "/api/questionary/CompletedForm", ::getCompletedForm),
        Route("POST", "/api/questionary/QuestionnairesListForReception", ::getQuestionnairesListForReception),
        Route("POST", "/api/questionary/CompletedFormsForReception", ::getCompletedFormsForReception),
        Route("GET", "/api/values", ::checkToken), // start and login
    )

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "clinic-server").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
    }

    // ---- Test hooks ------------------------------------------------------------------------

    /** The last confirmation code sent to [phone] (any form: "9281234567", "+7 (928) 123-45-67"), or null. */
    @Synchronized
    fun lastCode(phone: String): String? = state.lastCodes[normalizePhone(phone)]

    /** The last password sent to [phone], or null. */
    @Synchronized
    fun lastPassword(phone: String): String? = state.lastPasswords[normalizePhone(phone)]

    /**
     * Adds a message of the clinic for the patient with [barcode]; returns its id. A message about a visit to a
     * doctor ([recordObjectType] 1 a worker, 2 a speciality, 3 a service, [recordObjectId] its id) offers to book it.
     */
    @Synchronized
    fun addMessage(barcode: String, title: String, content: String, recordObjectType: Int = 0, recordObjectId: Int = 0): Int {
        val message = Message(state.nextMessageId++, barcode, title, content, nowText(),
            recordObjectType = recordObjectType, recordObjectId = recordObjectId)
        state.messages.add(message)
        return message.id
    }

    /** Forgets every account, code, request, message and record: back to the data file alone. */
    @Synchronized
    fun reset() {
        state = ClinicState.load()
    }

    fun stop() {
        synchronized(System.getProperties()) {
            http.stop(0)
            System.getProperties().remove(RUNNING_KEY, this)
        }
        stopped.countDown()
    }

    /** Blocks until [stop]. */
    fun await() = stopped.await()

    // ---- HTTP ------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.path.lowercase().split('/').filter { it.isNotEmpty() }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = try {
                val route = routes.firstNotNullOfOrNull { route -> route.match(method, path)?.let { route to it } }
                if (route == null) Reply(404, mapOf("message" to "No such method: $method ${exchange.requestURI.path}"))
                else synchronized(this) {
                    route.first.handler(Call(route.second, parseParams(exchange.requestURI.rawQuery), body, exchange.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }.mapKeys { it.key.lowercase() }))
                }
            } catch (e: Exception) {
                Reply(500, mapOf("message" to e.toString()))
            }
            log("$method ${exchange.requestURI} -> ${reply.status}")
            val page = reply.body as? RawPage // an HTML page (the acquiring page's stand-in), or a redirect
            val bytes = if (reply.body == null) ByteArray(0) else (page?.html ?: gson.toJson(reply.body)).toByteArray(Charsets.UTF_8)
            page?.location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", if (page != null) "text/html; charset=utf-8" else "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    internal fun ok(body: Any?) = Reply(200, body)

    /** A new action of the patient [barcode], answered at once: its result waits for CheckActionsForMobile. */
    internal fun actionReply(barcode: String, type: Int, data: Any?) = ok(mapOf("actionGUID" to state.addAction(barcode, type, data)))

    // ---- Start-up data -----------------------------------------------------------------------

    internal fun getMobileAppData(call: Call): Reply {
        val medOrgId = call.json.int("medOrgId")
        if (medOrgId != state.clinicId) return Reply(404, mapOf("message" to "Медицинская организация $medOrgId не найдена"))
        val organization = linkedMapOf<String, Any?>()
        state.data.clinic.entrySet().forEach { (key, value) -> organization[key] = value }
        organization["branches"] = state.data.branches.map(::branchJson)
        return ok(mapOf("medOrganizationData" to organization))
    }

    internal fun branchJson(branch: Branch) = linkedMapOf(
        "branchId" to branch.branchId, "medorgId" to state.clinicId, "name" to branch.name,
        "town" to branch.town, "address" to branch.address, "phone" to branch.phone,
        "clinicName" to state.data.clinic.str("name"), "isAuthorized" to false,
        "description" to branch.description, "email" to branch.email, "working_period" to branch.working_period,
        "latitude" to branch.latitude, "longitude" to branch.longitude, "yandexMapUrl" to branch.yandexMapUrl,
    )

    internal fun getOptions(call: Call): Reply {
        val medorgId = call.json.int("medorgId") ?: state.clinicId
        val options = if (medorgId != state.clinicId) emptyList() else state.data.options.map {
            // A structured value (ConfirmationRecordDialogStructure) goes out as its JSON text.
            mapOf("name" to it.name, "value" to if (it.value.isJsonPrimitive) it.value.asString else gson.toJson(it.value))
        }
        return ok(mapOf("medorgId" to medorgId, "options" to options))
    }

    internal fun getWorkers(call: Call): Reply {
        val branchId = call.json.int("branchId") ?: 0
        val workers = state.data.workers.filter { branchId == 0 || branchId in it.branchIDs }
        return ok(mapOf("workers" to workers.map(::workerJson)))
    }

    internal fun workerJson(worker: Worker): Map<String, Any?> {
        val specialities = worker.specialities.mapNotNull(state::speciality)
        val services = state.data.services.filter { service -> specialities.any { it.id == service.doct_id } }
        return linkedMapOf(
            "id" to worker.workerId, "medorgId" to state.clinicId, "workerId" to worker.workerId,
            "surname" to worker.surname, "name" to worker.name, "patronimic" to worker.patronimic,
            "doctors" to specialities.map { specialityJson(it, null) },
            "photo" to worker.photo, "description" to worker.description.orEmpty(),
            "specialization" to worker.specialization.orEmpty(), "qualification" to worker.qualification.orEmpty(),
            "workWith" to worker.workWith, "recordPrepaidOnly" to worker.recordPrepaidOnly,
            "denyRecordCancel" to worker.denyRecordCancel, "postName" to worker.postName, "postType" to worker.postType,
            "workWithAdult" to worker.workWithAdult, "workWithPediatrician" to worker.workWithPediatrician,
            "workWithPediatricianFrom" to worker.workWithPediatricianFrom,
            "workWithPediatricianTo" to worker.workWithPediatricianTo, "experience" to worker.experience,
            "services" to services.joinToString("\n") { it.name }, "branchIDs" to worker.branchIDs,
        )
    }

    internal fun specialityJson(speciality: Speciality, services: List<Service>?) = linkedMapOf(
        "id" to speciality.id, "name" to speciality.name, "recordWithoutTime" to speciality.recordWithoutTime,
        "serviceKind" to speciality.serviceKind, "service" to services?.map(::serviceJson),
    )

    internal fun serviceJson(service: Service) = linkedMapOf(
        "id" to service.id, "doct_id" to service.doct_id, "serv_grp_id" to 0, "name" to service.name,
        "code" to service.code.orEmpty(), "description" to service.description.orEmpty(),
        "duration" to service.duration, "deadline" to null, "price" to service.price, "nds" to 0,
        "serv_type_id" to 0, "day_to_prepare" to service.day_to_prepare, "message_to_prepare" to service.message_to_prepare,
    )

    internal fun getAllServices(call: Call): Reply {
        val medorgId = call.params[0].toIntOrNull()
        return ok(if (medorgId != state.clinicId) emptyList() else state.data.services.map(::serviceJson))
    }

    internal fun getSpecialities(call: Call): Reply {
        val medorgId = call.params[0].toIntOrNull()
        val branchId = call.params[1].toIntOrNull() ?: 0
        val receptionKind = call.query.int("RECEPTION_KIND") ?: 0
        val serviceKind = call.query.int("SERVICE_KIND") ?: 0
        if (medorgId != state.clinicId) return ok(emptyList<Any>())
        val specialities = state.data.specialities.filter { speciality ->
            state.data.workers.any { speciality.id in it.specialities && (branchId == 0 || branchId in it.branchIDs) } &&
                (serviceKind == 0 || speciality.serviceKind == serviceKind) &&
                (receptionKind == 0 || state.data.serviceKinds.any { it.id == speciality.serviceKind && it.receptionKind == receptionKind })
        }
        return ok(specialities.map { speciality -> specialityJson(speciality, state.data.services.filter { it.doct_id == speciality.id }) })
    }

    internal fun getInsuranceOrganizations(call: Call): Reply = ok(
        mapOf("medorgId" to (call.json.int("medorgId") ?: state.clinicId), "insuranceOrganizations" to state.data.insuranceOrganizations)
    )

    internal fun getMessages(call: Call): Reply {
        val barcode = call.json.str("barcode")
        val onlyNew = call.json.bool("onlyNew")
        val messages = state.messages.filter { it.barcode == barcode && (!onlyNew || !it.readed) }
        return ok(mapOf("messages" to messages.map(::messageJson)))
    }

    internal fun getUserRecords(call: Call): Reply {
        val barcode = call.json.str("barcode")
        val branchId = call.json.int("branchId") ?: 0
        val today = LocalDate.now()
        val records = state.records.filter { it.barcode == barcode && (branchId == 0 || it.branchId == branchId) }
        val (history, upcoming) = records.partition { it.cancelled || it.date.isBefore(today) }
        val (approved, waiting) = upcoming.partition { it.confirmed }
        return ok(mapOf(
            "waiting" to waiting.map { recordJson(it, "Waiting") },
            "approved" to approved.map { recordJson(it, "Approved") },
            "history" to history.sortedByDescending { it.date }.map { recordJson(it, "History") },
        ))
    }

    internal fun recordJson(record: Record, type: String): Map<String, Any?> {
        val branch = state.branch(record.branchId)
        val worker = state.worker(record.workerId)
        val services = record.services.mapNotNull { (id, count) -> state.service(id)?.let { it to count } }
        val sum = services.sumOf { (service, count) -> service.price * count }
        val discount = state.patient(record.barcode)?.discount ?: 0.0
        // A visit that has taken place has the clinic's document (paid there) and its extract; an online consultation its link.
        val held = record.held
        val online = state.data.serviceKinds.any { it.id == state.speciality(record.doctorId)?.serviceKind && it.receptionKind == 1 }
        return linkedMapOf(
            "medorgId" to state.clinicId, "medorgName" to state.data.clinic.str("name"),
            "branchId" to record.branchId, "branchName" to branch?.name, "branchAddress" to branch?.address,
            "workerId" to record.workerId, "workerName" to worker?.fio(), "workerFIO" to worker?.fio(),
            "doctorId" to record.doctorId, "doctorName" to state.speciality(record.doctorId)?.name,
            "internetRecordType" to 0, "internetRecordState" to if (record.cancelled) 3 else 1,
            "date" to record.date.toString(), "time" to "${record.date}T${record.time}:00", "timeString" to record.time,
            "duration" to services.sumOf { (service, count) -> service.duration * count },
            "conferenceUrl" to if (online) "http://127.0.0.1:$port/conference/${record.guid}" else null,
            "conferenceUrlDirect" to if (online) "trueconf://c/${record.guid}" else null, "conferenceType" to if (online) "trueconf" else null,
            "paymentStatus" to (record.paid || held), "paymentState" to if (record.paid || held) 3 else 2, "remote" to false,
            "recordType" to type, "documentName" to if (held) services.firstOrNull()?.first?.name else null,
            "documentType" to if (held) 1 else null, "documentNumber" to if (held) record.id else null, "docId" to if (held) record.id else null,
            "documentSum" to null, "documentSumDiscount" to null, "documentPaySum" to null,
            "hazMedicalData" to held, "medicalDataCount" to if (held) 1 else 0,
            "internetEntryGUID" to record.guid, "recRecId" to record.id, "internetEntryId" to record.id,
            "sum" to sum, "sumDiscount" to Math.round(sum * (100 - discount)) / 100.0,
            "services" to services.map { (service, count) ->
                linkedMapOf("servId" to service.id, "servName" to service.name, "cost" to service.price, "count" to count)
            },
            "review" to record.rating?.let { linkedMapOf("review" to record.review, "rating" to it, "date" to record.reviewDate) }, "order" to null, "processOfCancellation" to false, "workerExternalReviewLink" to null,
        )
    }

    internal fun addToLog(call: Call): Reply {
        state.log.add(call.json)
        log("app log: ${call.json}")
        return ok(null)
    }

    // ---- Login ---------------------------------------------------------------------------------

    internal fun token(call: Call): Reply {
        if (call.form["grant_type"] != "password")
            return Reply(400, mapOf("error" to "unsupported_grant_type"))
        val phone = normalizePhone(call.form["username"])
        val account = state.accounts[phone]
        if (account == null || account.password != call.form["password"])
            return Reply(400, mapOf("error" to "invalid_grant", "error_description" to "Неверный логин или пароль."))
        val token = UUID.randomUUID().toString().replace("-", "")
        state.tokens[token] = phone
        return ok(linkedMapOf("access_token" to token, "token_type" to "bearer", "expires_in" to 86399, "userName" to phone))
    }

    internal fun validationMode() = state.data.options.firstOrNull { it.name == "PhoneValidationMode" }?.value?.asString?.toIntOrNull() ?: 1

    /** "Sends" a fresh 4-digit code to the phone: by SMS, or by a call when PhoneValidationMode is 2. */
    internal fun sendCode(phone: String, purpose: String) {
        val code = "%04d".format(Random.nextInt(10000))
        state.codes[phone] = SentCode(code, purpose)
        state.lastCodes[phone] = code
        val channel = if (validationMode() == 2) "Звонок на" else "SMS на"
        log("$channel ${phoneText(phone)}: код подтверждения $code")
    }

    /** Gives the account a new password and "sends" it by SMS. */
    internal fun sendPassword(account: Account) {
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        account.password = (1..6).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        state.lastPasswords[account.phone] = account.password
        log("SMS на ${phoneText(account.phone)}: пароль для входа в приложение ${account.password}")
    }

    /** True when [code] is the one last sent to [phone] for [purpose]; a matching code is used up. */
    internal fun takeCode(phone: String, code: String?, purpose: String): Boolean {
        val sent = state.codes[phone]
        if (sent == null || sent.purpose != purpose || sent.code != code) return false
        state.codes.remove(phone)
        return true
    }

    internal fun phoneConfirmation(call: Call): Reply {
        val phone = normalizePhone(call.json.str("phone"))
        if (phone.length != 10) return Reply(400, mapOf("message" to "Некорректный номер телефона"))
        sendCode(phone, "register")
        return ok(linkedMapOf("code" to null, "validationMode" to validationMode(), "success" to true))
    }

    /**
     * A confirmed code opens the phone's account. A new account gets a password, sent by SMS and, as
     * the test server does, given back in password_test; an existing one keeps its password.
     */
    internal fun codeConfirmation(call: Call): Reply {
        val phone = normalizePhone(call.json.str("phone"))
        val code = call.json.str("code")
        if (!takeCode(phone, code, "register")) return Reply(400, mapOf("message" to "Неверный код подтверждения"))
        val existing = state.accounts[phone]
        var password: String? = null
        if (existing == null) {
            val account = Account(phone, "")
            state.accounts[phone] = account
            sendPassword(account)
            password = account.password
        }
        return ok(linkedMapOf(
            "medorgId" to (call.json.int("medorgId") ?: state.clinicId), "code" to code, "phone" to phone,
            "accountExist" to (existing != null), "password_test" to password,
        ))
    }

    internal fun forgotPassword(call: Call): Reply {
        val phone = normalizePhone(call.json.str("phone"))
        if (state.accounts[phone] == null) return ok(linkedMapOf("code" to null, "success" to false))
        sendCode(phone, "reset")
        return ok(linkedMapOf("code" to null, "success" to true))
    }

    internal fun confirmForgotPassword(call: Call): Reply {
        val phone = normalizePhone(call.json.str("phone"))
        val account = state.accounts[phone]
        if (account == null || !takeCode(phone, call.json.str("code"), "reset"))
            return ok(linkedMapOf("password" to null, "success" to false))
        sendPassword(account)
        return ok(linkedMapOf("password" to account.password, "success" to true))
    }

    // ---- The clinic recognises a patient ---------------------------------------------------------

    internal fun sameName(a: String?, b: String?) =
        a != null && b != null && a.trim().replace('ё', 'е').replace('Ё', 'Е').equals(b.trim().replace('ё', 'е').replace('Ё', 'Е'), true)

    internal fun authorization(call: Call): Reply {
        val patient = call.json.obj("Patient") ?: return Reply(400, mapOf("message" to "Не переданы данные пациента"))
        val phone = normalizePhone(patient.str("Phone"))
        val birthdate = patient.str("Birthdate")?.take(10)
        val known = state.data.patients.firstOrNull {
            it.phone == phone && it.birthdate == birthdate &&
                sameName(it.surname, patient.str("Surname")) && sameName(it.name, patient.str("Name"))
        }
        val guid = UUID.randomUUID().toString()
        state.authorizations[guid] = Authorization(guid, patient, known)
        return ok(linkedMapOf(
            "Patient" to patient, "Date" to nowText(), "ActionGUID" to guid,
            "BranchId" to (call.json.int("BranchId") ?: state.data.branches.first().branchId),
            "Barcode" to known?.barcode.orEmpty(),
        ))
    }

    internal fun checkAuthorization(call: Call): Reply {
        // The body holds the request's guid in its one field (or is the bare string).
        val guid = if (call.json.size() > 0) call.json.entrySet().firstOrNull { it.value.isJsonPrimitive }?.value?.asString
        else call.body.trim().trim('"')
        val request = state.authorizations[guid]
            ?: return Reply(404, mapOf("Message" to "Запрос авторизации $guid не найден"))
        val known = request.known
        if (known == null) {
            val patient = request.patient
            val born = patient.str("Birthdate")?.take(10)?.split('-')?.reversed()?.joinToString(".")
            val name = listOfNotNull(patient.str("Surname"), patient.str("Name"), patient.str("Patronymic")).joinToString(" ")
            return ok(linkedMapOf(
                "Clinic" to linkedMapOf("ClinicId" to state.clinicId, "Barcode" to "", "IsInetReception" to false),
                "Patient" to patient, "Success" to false, "Processed" to true,
                "Message" to "В клинике не найден пациент $name, $born г. р., с телефоном " +
                    "${phoneText(normalizePhone(patient.str("Phone")))}. Проверьте данные или обратитесь в регистратуру: " +
                    "${state.data.clinic.str("phones")}.",
            ))
        }
        // The clinic's own spelling of the patient, on the app's patient record.
        val patient = request.patient.deepCopy().apply {
            addProperty("Surname", known.surname)
            addProperty("Name", known.name)
            addProperty("Patronymic", known.patronymic)
            addProperty("Birthdate", known.birthdate)
            addProperty("Gender", known.gender)
            addProperty("IsAuthorized", true)
        }
        return ok(linkedMapOf(
            "Clinic" to linkedMapOf("ClinicId" to state.clinicId, "Barcode" to known.barcode, "IsInetReception" to true),
            "Patient" to patient, "Success" to true, "Processed" to true, "Message" to null,
        ))
    }

    companion object {
        /**
         * The running server is kept in the system properties, so that it is one per JVM even when
         * Robolectric loads this class again in another sandbox's class loader.
         */
        private const val RUNNING_KEY = "clinicserver.running"

        /**
         * Starts the server on [port], or returns the one already running in this JVM. A server
         * started from another class loader (another Robolectric sandbox) is stopped and replaced.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 8089): ClinicServer = synchronized(System.getProperties()) {
            val running = System.getProperties()[RUNNING_KEY]
            if (running is ClinicServer) return running
            running?.javaClass?.getMethod("stop")?.invoke(running)
            // another test run on this machine may hold the port for a while: wait for it
            val deadline = System.currentTimeMillis() + 600_000
            var server: ClinicServer? = null
            while (server == null) {
                try {
                    server = ClinicServer(port)
                } catch (e: java.net.BindException) {
                    if (System.currentTimeMillis() > deadline) throw e
                    Thread.sleep(500)
                }
            }
            server.also {
                it.http.start()
                System.getProperties()[RUNNING_KEY] = it
                log("clinic server listening on port $port (data: ${ClinicState.DATA_FILE})")
            }
        }

        internal fun log(text: String) = println("[clinic-server ${LocalTime.now().withNano(0)}] $text")
    }
}

private fun parseParams(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** Gson writes the app's property names as declared; the server reads them whatever their case. */
internal fun JsonObject.field(name: String): JsonElement? =
    entrySet().firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.takeUnless { it.isJsonNull }

internal fun JsonObject.str(name: String): String? = field(name)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.int(name: String): Int? = str(name)?.toIntOrNull()
internal fun JsonObject.bool(name: String): Boolean = str(name).toBoolean()
internal fun JsonObject.obj(name: String): JsonObject? = field(name)?.takeIf { it.isJsonObject }?.asJsonObject
private fun Map<String, String>.int(name: String): Int? = entries.firstOrNull { it.key.equals(name, true) }?.value?.toIntOrNull()
