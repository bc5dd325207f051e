/*
 * Holds an organization id, barcode, phone and record GUID as one immutable value.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMedicalDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
