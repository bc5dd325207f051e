/*
 * Immutable payload that pairs a PersonInfo with a card barcode and phone; legalPerson is optional
 * and defaults to null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

data class PersonContractRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val person: PersonInfo,
    val legalPerson: PersonInfo? = null
)
