package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * Счёт на оплату интернет-записи [idr]. type - тип печатной формы (OrderPrintFormType).
 */
data class IRCreateOrderRequest(
    val medorgId: Int,
    val familyName: String,
    val name: String,
    val patronymic: String,
    val birthdate: String,
    val sex: String,
    val type: Int,
    val idr: Int,
    var identityDocument: IdentityDocument? = null,
    var legalPerson: PersonInfo? = null
)
