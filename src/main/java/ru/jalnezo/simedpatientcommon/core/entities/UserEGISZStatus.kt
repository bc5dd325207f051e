/*
 * Pairs an ActionStatus and a SignDocumentType with a guid and an error message that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType

data class UserEGISZStatus(
    val status: ActionStatus,
    val error: String?,
    val guid: String,
    val type: SignDocumentType,
)
