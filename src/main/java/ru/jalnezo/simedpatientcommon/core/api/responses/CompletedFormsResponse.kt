/*
 * Wraps a list of CompletedFormInfo entries that is not tied to a reception.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo

data class CompletedFormsResponse(
    val completedForms : List<CompletedFormInfo>
)
