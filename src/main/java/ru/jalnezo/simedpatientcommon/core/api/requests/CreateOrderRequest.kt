package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * Only legalPerson is mutable, so it can be set after construction. identityDocument has no
 * default and must be passed, even as null; printFormType defaults to TovCheck (1).
 */
data class CreateOrderRequest(val medorgId: Int,
                              val barcode: String,
                              val phone: String,
                              val surname: String,
                              val name: String,
                              val patronimic: String,
                              val bornDate: String,
                              val sex: String,
                              val recordGUID: String,
                              val sourceType: Int,
                              val returnLink: String? = null,
                              var legalPerson: PersonInfo?=null,
                              val identityDocument:IdentityDocument?,
                              val printFormType: Int = OrderPrintFormType.TovCheck.type
)
