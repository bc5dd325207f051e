/*
 * Groups identifiers with a record GUID, and both rating and review text may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SetReviewRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val rating: Int?,
    val review: String?
)
