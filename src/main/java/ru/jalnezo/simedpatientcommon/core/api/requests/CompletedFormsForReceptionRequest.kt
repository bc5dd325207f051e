/*
 * Holds medorgId, barcode and phone plus a required, non-null recordGUID string.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CompletedFormsForReceptionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
