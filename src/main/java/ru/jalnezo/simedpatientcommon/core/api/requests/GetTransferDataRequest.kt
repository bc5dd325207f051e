/*
 * Adds a dataGUID string to medorgId, barcode and phone, all of them required.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetTransferDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val dataGUID: String
)
