/*
 * Carries a raw Int requestType and a code, and parentBarcode defaults to null when omitted.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignEGISZRefusalRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val code: String,
    val parentBarcode: String? = null
)
