/*
 * Holds an organization id, phone and document guid, all required.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignDocumentRequest(
    val medorgId: Int,
    val phone: String,
    val guid: String
)
