// Stand-in for the clinic's server (the real one can't be had): the clinic's data read from
// stubs/server/clinic.json, and the state the server keeps in memory while it runs.
package clinicserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The data file, as it lies in stubs/server/clinic.json. */
internal class ClinicFile(
    val clinic: JsonObject,
    val branches: List<Branch>,
    val serviceKinds: List<ServiceKind>,
    val specialities: List<Speciality>,
    val services: List<Service>,
    val workers: List<Worker>,
    val patients: List<Patient>,
    val insuranceOrganizations: List<JsonObject>,
    val options: List<Option>,
    val questionnaires: List<Questionnaire>?,
)

internal class Branch(
    val branchId: Int, val name: String, val town: String, val address: String, val phone: String,
    val description: String?, val email: String?, val working_period: String?,
    val latitude: Double, val longitude: Double, val yandexMapUrl: String?,
)

internal class ServiceKind(val id: Int, val receptionKind: Int)

internal class Speciality(val id: Int, val name: String, val recordWithoutTime: Boolean, val serviceKind: Int)

internal class Service(
    val id: Int, val doct_id: Int, val code: String?, val name: String, val description: String?,
    val duration: Int, val price: Double, val day_to_prepare: Int, val message_to_prepare: String?,
)

/** One working period of a doctor's week: weekday 1 = Monday ... 7 = Sunday. */
internal class WorkHours(val weekday: Int, val branchId: Int, val from: String, val to: String)

internal class Worker(
    val workerId: Int, val surname: String, val name: String, val patronimic: String?,
    val specialities: List<Int>, val branchIDs: List<Int>, val photo: String?,
    val postName: String?, val postType: Int, val description: String?, val specialization: String?,
    val qualification: String?, val experience: String?, val workWith: String?,
    val workWithAdult: Boolean, val workWithPediatrician: Boolean,
    val workWithPediatricianFrom: String?, val workWithPediatricianTo: String?,
    val recordPrepaidOnly: Boolean, val denyRecordCancel: Boolean,
    val receptionMinutes: Int, val schedule: List<WorkHours>,
) {
    fun fio() = listOfNotNull(surname, name, patronimic).joinToString(" ")
}

internal class Patient(
    val surname: String, val name: String, val patronymic: String?, val birthdate: String,
    val gender: String, val phone: String, val barcode: String, val discount: Double, val bonusPoints: Int,
)

internal class Option(val name: String, val value: JsonElement)

/** A phone's account: its password is the one the server last sent to the phone. */
internal class Account(val phone: String, var password: String)

/** A code sent to a phone, for registration ("register") or a password reset ("reset"). */
internal class SentCode(val code: String, val purpose: String)

/** A patient's request to be recognised by the clinic, answered through CheckAuthorization. */
internal class Authorization(val guid: String, val patient: JsonObject, val known: Patient?)

internal class Message(
    val id: Int, val barcode: String, val title: String, val content: String, val dateTime: String,
    var readed: Boolean = false,
    var objectType: Int = 0, var objectId: String? = null,
    val recordObjectType: Int = 0, val recordObjectId: Int = 0, // what "Записаться на приём" books (0: nothing)
)

/** A device registered for push (RegisterDevice). */
internal class Device(val barcode: String, val phone: String, val token: String, val appName: String)

/** An action of a patient on the server; [data] stays null until its result is there. */
internal class ServerAction(val guid: String, val barcode: String, val type: Int, var data: String?)

/** A reception record (талон) of a patient; services are (service id, count). */
internal class Record(
    val id: Int, val guid: String, val barcode: String, val branchId: Int, val workerId: Int, val doctorId: Int,
    val date: LocalDate, val time: String, val services: List<Pair<Int, Int>>,
    var confirmed: Boolean = false, var cancelled: Boolean = false, var paid: Boolean = false,
    var rating: Int? = null, var review: String? = null, var reviewDate: String? = null,
) {
    /** The visit has taken place: the clinic holds its document and extract. */
    val held get() = !cancelled && date.isBefore(LocalDate.now())
}

/** A questionnaire of the clinic; questionaryType "1" general, "11" before a reception. */
internal class Questionnaire(
    val id: Int, val name: String, val link: String, val uid: String, val questionaryType: String, val comment: String,
)

/** A form the patient filled in (for a reception when recordGUID is set). */
internal class CompletedForm(
    val guid: String, val barcode: String, val questionaryId: Int, val recordGUID: String?, val content: String, val inputDate: String,
)

/** The result of a patient's action (CheckActionsForMobile): ActionType is the response code, Data its JSON text. */

internal class ClinicState(val data: ClinicFile) {
    val clinicId: Int = data.clinic.get("medOrgId").asInt
    val accounts = mutableMapOf<String, Account>()
    val codes = mutableMapOf<String, SentCode>()
    val lastCodes = mutableMapOf<String, String>()
    val lastPasswords = mutableMapOf<String, String>()
    val tokens = mutableMapOf<String, String>()
    val authorizations = mutableMapOf<String, Authorization>()
    val messages = mutableListOf<Message>()
    val records = mutableListOf<Record>()
    val log = mutableListOf<JsonObject>()
    val orders = mutableListOf<Order>() // booking: orders of internet records
    val signedRecords = mutableListOf<String>() // booking: record GUIDs whose documents were signed
    val transferData = mutableMapOf<String, ByteArray>()
    val completedForms = mutableListOf<CompletedForm>()
    var nextMessageId = 1
    val profile = ProfileState()
    /** Notifications area: devices registered for push, by barcode; actions by guid; reminder answers. */
    val devices = mutableMapOf<String, Device>()
    val actions = mutableMapOf<String, ServerAction>()
    val confirmations = mutableListOf<JsonObject>()
    val recordsFromMessages = mutableListOf<Pair<Int, Int>>() // (message id, record id) of visits booked from a message

    /**
     * Enqueues the result of an action for the patient with [barcode]: CheckActionsForMobile hands it
     * to the app from then on. [type] is the response code (PatientActionType), [data] its result
     * (sent as JSON text); a null [data] is an action still in progress. Returns the action's guid.
     */
    fun addAction(barcode: String, type: Int, data: Any?, guid: String = java.util.UUID.randomUUID().toString()): String {
        actions[guid] = ServerAction(guid, barcode, type, data?.let { if (it is String) it else Gson().toJson(it) })
        return guid
    }
    val clinics = ClinicsState()

    fun speciality(id: Int) = data.specialities.firstOrNull { it.id == id }
    fun service(id: Int) = data.services.firstOrNull { it.id == id }
    fun worker(id: Int) = data.workers.firstOrNull { it.workerId == id }
    fun branch(id: Int) = data.branches.firstOrNull { it.branchId == id }
    fun patient(barcode: String) = data.patients.firstOrNull { it.barcode == barcode }

    companion object {
        /** Path of the data file, relative to the project root (the working directory of mvn and of the tests). */
        const val DATA_FILE = "stubs/server/clinic.json"

        fun load(): ClinicState {
            val file = File(DATA_FILE)
            require(file.isFile) { "clinic server: ${file.absolutePath} not found; run from the project root" }
            return ClinicState(Gson().fromJson(file.readText(), ClinicFile::class.java))
        }
    }
}

/** The last ten digits of a phone, as the app sends it ("9281234567"); a login "phone@domain" loses its domain. */
internal fun normalizePhone(phone: String?): String =
    phone.orEmpty().substringBefore('@').filter { it.isDigit() }.takeLast(10)

internal fun phoneText(phone: String) =
    if (phone.length == 10) "+7 (${phone.substring(0, 3)}) ${phone.substring(3, 6)}-${phone.substring(6, 8)}-${phone.substring(8)}"
    else phone

internal fun nowText(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
