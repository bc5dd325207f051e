/*
 * Pairs a medorgId integer with a single DocumentData record.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

data class PersonContractResponse(
    val medorgId: Int,
    val document:  DocumentData,
)
