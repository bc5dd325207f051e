/*
 * Immutable payload that names a reception record by recordGUID, alongside the card barcode and
 * phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class QuestionnairesListForReceptionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
