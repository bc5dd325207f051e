/*
 * Groups medorgId, barcode and phone with a uid, an integer type and content.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class AddToAppDataRequest (
    val medorgId : Int,
    val barcode : String,
    val phone : String,
    val uid : String,
    val type : Int,
    val content : String
)
