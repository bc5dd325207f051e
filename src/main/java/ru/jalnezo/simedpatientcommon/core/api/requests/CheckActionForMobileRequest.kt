/*
 * Groups medorgId, barcode and phone with the GUID of the action to check.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CheckActionForMobileRequest(
    val medorgId : Int,
    val barcode : String,
    val phone : String,
    val GUID : String
)
