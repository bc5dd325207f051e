/*
 * Carries the medorgId, barcode and phone trio with a problemId typed Long.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemId: Long
)
