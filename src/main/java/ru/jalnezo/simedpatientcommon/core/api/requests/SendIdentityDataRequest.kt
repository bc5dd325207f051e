/*
 * Bundles an organization id, barcode and phone with an IdentityDocument, while snils and
 * sendToEGISZ may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument

data class SendIdentityDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val snils: String?,
    val sendToEGISZ: Boolean?,
    val identityDocument: IdentityDocument
)
