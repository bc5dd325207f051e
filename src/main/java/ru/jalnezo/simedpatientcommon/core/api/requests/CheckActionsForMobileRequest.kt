/*
 * Immutable value holder for medorgId, barcode, phone and a GUIDs list that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CheckActionsForMobileRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val GUIDs: List<String>?
)
