/*
 * Holds the values needed to sign a reception document: clinic id, barcodes, phone, record GUID
 * and code.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignReceptionDocumentRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val requestType: Int,
    val code: String,
    val parentBarcode: String
)
