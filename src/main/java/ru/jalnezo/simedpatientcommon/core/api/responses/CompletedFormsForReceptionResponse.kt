/*
 * Lists the CompletedFormInfo entries for one reception, identified by its recordGUID.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo

data class CompletedFormsForReceptionResponse(
    val recordGUID : String,
    val completedForms : List<CompletedFormInfo>
)
