/*
 * Holds just the medorgId, barcode and phone trio, with no item id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemsListRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
)
