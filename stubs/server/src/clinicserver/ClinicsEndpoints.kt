// Stand-in for the clinic's server, clinics area: FAQ, feedback problems with their chats,
// promotions with their pages and statistics. Content comes from stubs/server/clinics.json;
// problems, messages and statistics are kept in ClinicsState and computed from the requests.
package clinicserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO

/** A chat message of a feedback problem; source 1 = clinic, 2 = patient; contentType 1 = text, 2 = picture (Base64). */
internal class ProblemMessage(
    val messageId: Long, val message: String, val contentType: Int, val dateTime: String, val source: Int,
    var readed: Boolean,
)

internal class Problem(
    val problemId: Long, val barcode: String, val categoryId: Int, val message: String, val dateTime: String,
    var stateId: Int = 1, var stateDateTime: String = dateTime, val messages: MutableList<ProblemMessage> = mutableListOf(),
)

/** The clinics area's part of the server state; a new one comes with every reset. */
internal class ClinicsState {
    val content: JsonObject = JsonParser.parseString(File(DATA_FILE).readText()).asJsonObject
    val problems = mutableListOf<Problem>()
    var nextProblemId = 1L
    var nextProblemMessageId = 1L
    /** Statistics of the promotions: "show"/"goToRecord"/"createRecord" -> (promotion id, barcode) events. */
    val promotionEvents = mutableListOf<Triple<String, Int, String>>()

    companion object {
        const val DATA_FILE = "stubs/server/clinics.json"
        val STATES = mapOf(1 to "Новое", 2 to "В работе", 3 to "Закрыто")
    }
}

private fun ClinicServer.clinics() = state.clinics

private fun ClinicServer.Call.barcode() = json.str("barcode").orEmpty()

private fun ClinicServer.knownPatient(call: ClinicServer.Call): Patient? = state.patient(call.barcode())

private fun unknownPatient(call: ClinicServer.Call) =
    ClinicServer.Reply(400, mapOf("message" to "Пациент со штрих-кодом ${call.barcode()} не найден"))

// ---- FAQ ------------------------------------------------------------------------------------------

internal fun ClinicServer.clinicsFAQ(call: ClinicServer.Call): ClinicServer.Reply {
    val medorgId = call.params[0].toIntOrNull()
    val categories = if (medorgId != state.clinicId) emptyList() else clinics().content.getAsJsonArray("faq").toList()
    return ok(mapOf("categories" to categories))
}

// ---- Feedback problems ------------------------------------------------------------------------------

internal fun ClinicServer.clinicsFeedbackCategories(call: ClinicServer.Call): ClinicServer.Reply =
    ok(if (call.params[0].toIntOrNull() != state.clinicId) emptyList() else clinics().content.getAsJsonArray("feedbackCategories").toList())

internal fun ClinicServer.clinicsCreateProblem(call: ClinicServer.Call): ClinicServer.Reply {
    knownPatient(call) ?: return unknownPatient(call)
    val categoryId = call.json.int("categoryId")
    if (clinics().content.getAsJsonArray("feedbackCategories").none { it.asJsonObject.int("id") == categoryId })
        return ClinicServer.Reply(400, mapOf("message" to "Неизвестная категория обращения $categoryId"))
    val message = call.json.str("message").orEmpty()
    if (message.isBlank()) return ClinicServer.Reply(400, mapOf("message" to "Не указана тема обращения"))
    val problem = Problem(clinics().nextProblemId++, call.barcode(), categoryId!!, message, nowText())
    clinics().problems.add(problem)
    return ok(mapOf("problemId" to problem.problemId))
}

private fun ClinicServer.problemOf(call: ClinicServer.Call): Problem? =
    clinics().problems.firstOrNull { it.problemId == call.json.str("problemId")?.toLongOrNull() && it.barcode == call.barcode() }

private fun noProblem(call: ClinicServer.Call) =
    ClinicServer.Reply(404, mapOf("message" to "Обращение ${call.json.str("problemId")} не найдено"))

private fun stateJson(problem: Problem) = linkedMapOf(
    "stateId" to problem.stateId, "stateName" to ClinicsState.STATES[problem.stateId], "stateDateTime" to problem.stateDateTime,
)

/** A picture goes out in the list without its data: the app fetches it by GetMessage. */
private fun messageJson(message: ProblemMessage, withPicture: Boolean) = linkedMapOf(
    "messageId" to message.messageId,
    "message" to if (message.contentType == 2 && !withPicture) "" else message.message,
    "contentType" to message.contentType.toString(), "dateTime" to message.dateTime,
    "source" to message.source.toString(), "readed" to message.readed,
)

internal fun ClinicServer.clinicsProblemsInfo(call: ClinicServer.Call): ClinicServer.Reply {
    knownPatient(call) ?: return unknownPatient(call)
    return ok(mapOf("problems" to clinics().problems.filter { it.barcode == call.barcode() }.map { problem ->
        linkedMapOf(
            "medorgId" to state.clinicId, "problemId" to problem.problemId, "categoryId" to problem.categoryId,
            "message" to problem.message, "dateTime" to problem.dateTime, "state" to stateJson(problem),
            "messagesCount" to problem.messages.size,
            "unreadedMessagesCount" to problem.messages.count { it.source == 1 && !it.readed },
            "lastMessageDateTime" to problem.messages.lastOrNull()?.dateTime,
        )
    }))
}

internal fun ClinicServer.clinicsProblem(call: ClinicServer.Call): ClinicServer.Reply {
    val problem = problemOf(call) ?: return noProblem(call)
    return ok(linkedMapOf(
        "medorgId" to state.clinicId, "problemId" to problem.problemId, "categoryId" to problem.categoryId,
        "message" to problem.message, "dateTime" to problem.dateTime, "state" to stateJson(problem),
        "messages" to problem.messages.map { messageJson(it, false) },
    ))
}

internal fun ClinicServer.clinicsAddProblemMessage(call: ClinicServer.Call): ClinicServer.Reply {
    val problem = problemOf(call) ?: return noProblem(call)
    if (problem.stateId == 3) return ClinicServer.Reply(400, mapOf("message" to "Обращение закрыто"))
    val text = call.json.str("message").orEmpty()
    val contentType = call.json.int("contentType") ?: 1
    if (text.isBlank()) return ClinicServer.Reply(400, mapOf("message" to "Пустое сообщение"))
    if (contentType == 2 && runCatching { Base64.getDecoder().decode(text) }.isFailure)
        return ClinicServer.Reply(400, mapOf("message" to "Изображение не в Base64"))
    val message = ProblemMessage(clinics().nextProblemMessageId++, text, contentType, nowText(), 2, true)
    problem.messages.add(message)
    return ok(mapOf("problemId" to problem.problemId, "message" to messageJson(message, true)))
}

private fun ClinicServer.messageOf(call: ClinicServer.Call, field: String): ProblemMessage? {
    val id = call.json.str(field)?.toLongOrNull()
    return clinics().problems.filter { it.barcode == call.barcode() }.flatMap { it.messages }.firstOrNull { it.messageId == id }
}

internal fun ClinicServer.clinicsProblemMessage(call: ClinicServer.Call): ClinicServer.Reply {
    val message = messageOf(call, "problemMessageId") ?: return ClinicServer.Reply(404, mapOf("message" to "Сообщение не найдено"))
    return ok(messageJson(message, true))
}

internal fun ClinicServer.clinicsMarkProblemMessageRead(call: ClinicServer.Call): ClinicServer.Reply {
    val message = messageOf(call, "messageId") ?: return ClinicServer.Reply(404, mapOf("message" to "Сообщение не найдено"))
    message.readed = true
    return ok(null)
}

/** Test hook: the clinic answers a problem (the problem goes "В работе"); returns the message id. */
@Synchronized
fun ClinicServer.answerProblem(problemId: Long, text: String): Long {
    val problem = clinics().problems.first { it.problemId == problemId }
    val message = ProblemMessage(clinics().nextProblemMessageId++, text, 1, nowText(), 1, false)
    problem.messages.add(message)
    problem.stateId = 2
    problem.stateDateTime = message.dateTime
    return message.messageId
}

// ---- Promotions --------------------------------------------------------------------------------------

private fun dayText(days: Int) = LocalDate.now().plusDays(days.toLong()).toString() + "T00:00:00"

/** The patient's bonus points that will expire, for the client card info (expireBonusPoints). */
internal fun ClinicServer.clinicsExpiringBonuses(barcode: String): List<Map<String, Any>> =
    clinics().content.getAsJsonArray("expiringBonuses").map { it.asJsonObject }.filter { it.str("barcode") == barcode }
        .map { mapOf("points" to it.int("points")!!, "expireDateTime" to dayText(it.int("inDays")!!)) }

private fun ClinicServer.activePromotions(): List<JsonObject> = clinics().content.getAsJsonArray("promotions")
    .map { it.asJsonObject }
    .filter { (it.int("startDay") ?: 0) <= 0 && (it.int("expiryDay") ?: 0) >= 0 }

/** A plain picture in the promotion's colour, as PNG in Base64. */
private fun picture(color: String?, width: Int, height: Int): String {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = runCatching { Color.decode(color) }.getOrDefault(Color.GRAY)
    graphics.fillRect(0, 0, width, height)
    graphics.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}

private fun promotionJson(promotion: JsonObject, withItems: Boolean) = linkedMapOf(
    "id" to promotion.int("id"), "type" to promotion.str("type"), "contentType" to promotion.str("contentType"),
    "location" to promotion.str("location"), "bannerText" to promotion.str("bannerText"),
    "hazBannerImage" to true, "bannerImage" to picture(promotion.str("color"), 64, 64),
    "link" to promotion.str("link"), "allowRecord" to promotion.bool("allowRecord"),
    "recordObjectType" to promotion.str("recordObjectType"), "recordObjectId" to promotion.str("recordObjectId"),
    "creationDate" to dayText(promotion.int("startDay")!! - 1), "startDate" to dayText(promotion.int("startDay")!!),
    "expiryDate" to dayText(promotion.int("expiryDay")!!),
    "Items" to if (withItems) promotion.getAsJsonArray("Items").map { item ->
        val o = item.asJsonObject
        linkedMapOf("itemId" to o.int("itemId"), "header" to o.str("header"), "text" to o.str("text"), "hazImage" to o.bool("hazImage"), "image" to null)
    } else emptyList(),
)

/** The strip: promotions running today, of the asked type and place (0 = any), without their pages. */
internal fun ClinicServer.clinicsPromotions(call: ClinicServer.Call): ClinicServer.Reply {
    val type = call.json.int("promotionType") ?: 0
    val location = call.json.int("location") ?: 0
    val promotions = activePromotions().filter {
        (type == 0 || it.int("type") == type) && (location == 0 || it.int("location") == location)
    }
    return ok(mapOf("promotions" to promotions.map { promotionJson(it, false) }))
}

internal fun ClinicServer.clinicsPromotion(call: ClinicServer.Call): ClinicServer.Reply {
    val promotion = activePromotions().firstOrNull { it.int("id") == call.json.int("promoId") }
        ?: return ClinicServer.Reply(404, mapOf("message" to "Акция ${call.json.str("promoId")} не найдена"))
    return ok(promotionJson(promotion, true))
}

internal fun ClinicServer.clinicsPromotionContentItem(call: ClinicServer.Call): ClinicServer.Reply {
    val itemId = call.json.int("promoContId")
    for (promotion in activePromotions()) {
        val item = promotion.getAsJsonArray("Items").map { it.asJsonObject }.firstOrNull { it.int("itemId") == itemId } ?: continue
        return ok(linkedMapOf(
            "itemId" to itemId, "header" to item.str("header"), "text" to item.str("text"), "hazImage" to item.bool("hazImage"),
            "image" to if (item.bool("hazImage")) picture(promotion.str("color"), 360, 640) else null,
        ))
    }
    return ClinicServer.Reply(404, mapOf("message" to "Страница акции $itemId не найдена"))
}

private fun ClinicServer.promotionEvent(call: ClinicServer.Call, event: String): ClinicServer.Reply {
    val promoId = call.json.int("promoId")
    if (activePromotions().none { it.int("id") == promoId }) return ClinicServer.Reply(404, mapOf("message" to "Акция $promoId не найдена"))
    clinics().promotionEvents.add(Triple(event, promoId!!, call.barcode()))
    return ok(null)
}

internal fun ClinicServer.clinicsOnShowPromotion(call: ClinicServer.Call) = promotionEvent(call, "show")
internal fun ClinicServer.clinicsOnGoToRecordFromPromotion(call: ClinicServer.Call) = promotionEvent(call, "goToRecord")
internal fun ClinicServer.clinicsOnCreateRecordFromPromotion(call: ClinicServer.Call) = promotionEvent(call, "createRecord")

/** Test hook: how many times [event] ("show", "goToRecord", "createRecord") was counted for the promotion. */
@Synchronized
fun ClinicServer.promotionEventCount(event: String, promoId: Int): Int =
    clinics().promotionEvents.count { it.first == event && it.second == promoId }
