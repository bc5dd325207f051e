package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * Запрос печатной формы отказа от передачи данных в ЕГИСЗ (или согласия).
 * legalPerson - законный представитель.
 */
data class EGISZRefusalRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val person: PersonInfo,
    val legalPerson: PersonInfo? = null
) {
    /**
     * Коды совпадают с SignEGISZRefusalRequestType.
     */
    enum class RequestType(val type: Int) {
        refusal(1),
        agreement(2)
    }
}
