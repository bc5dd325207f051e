/*
 * Groups medorgId, barcode and phone with a log type, source and message.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class AddToLogRequest (
    val medorgId : Int,
    val barcode : String,
    val phone : String,
    val type : String,
    val source : String,
    val message : String
)
