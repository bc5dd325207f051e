/*
 * Carries a record confirmation with its chosen confirmation state and an optional, nullable
 * comment.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmRecordRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val confirmationState: ConfirmationState,
    val comment: String?
)
