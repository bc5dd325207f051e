/*
 * Pairs a medorgId integer with one DocumentData record, the same shape as PersonContractResponse.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

data class PersonalAgreementResponse(
    val medorgId: Int,
    val document:  DocumentData,
)
