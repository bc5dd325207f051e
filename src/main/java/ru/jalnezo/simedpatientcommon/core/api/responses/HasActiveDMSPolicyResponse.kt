/*
 * Holds a medorgId, barcode and phone with a Boolean hazActiveDMSPolicy flag.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class HasActiveDMSPolicyResponse(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val hazActiveDMSPolicy: Boolean
)
