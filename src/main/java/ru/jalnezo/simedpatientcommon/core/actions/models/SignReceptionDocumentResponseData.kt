/*
 * Holds a signing result: guid, success flag, nullable error text and signed document items.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

data class SignReceptionDocumentResponseData(
    val guid: String,
    val success: Boolean,
    val error: String?,
    val signedEDocuments: List<EDocumentItem>
)
