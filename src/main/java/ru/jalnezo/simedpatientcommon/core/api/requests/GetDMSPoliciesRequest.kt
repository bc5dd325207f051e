/*
 * Requests the DMS policies of the patient given by clinic, barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetDMSPoliciesRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
