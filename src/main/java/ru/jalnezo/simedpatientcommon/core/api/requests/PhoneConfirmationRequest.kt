/*
 * Immutable payload that sends a phone number with a guid string for one medorgId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PhoneConfirmationRequest(
    val medorgId: Int,
    val phone: String,
    val guid: String
)
