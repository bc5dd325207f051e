/*
 * Immutable value holder for medorgId, barcode, phone and a single non-null guid.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CompletedFormRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val guid: String
)
