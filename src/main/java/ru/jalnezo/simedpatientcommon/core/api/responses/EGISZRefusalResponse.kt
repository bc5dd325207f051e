/*
 * Pairs a medorgId with a DocumentData for an EGISZ refusal.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

data class EGISZRefusalResponse (
    val medorgId: Int,
    val document: DocumentData
)
