/*
 * Carries the medorgId, barcode and phone trio plus a problemMessageId typed Long, not Int.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemMessageId: Long
)
