/*
 * Groups medorgId, barcode and phone with the GUID of the record to cancel.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CancelRecordRequest (
    val medorgId : Int,
    val barcode : String,
    val phone : String,
    val recordGUID: String
)
