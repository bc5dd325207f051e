/*
 * Wraps a single CompletedForm as the body of a response.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.CompletedForm

data class CompletedFormResponse(
    val completedForm: CompletedForm
)
