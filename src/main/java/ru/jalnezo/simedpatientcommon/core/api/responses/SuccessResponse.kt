/*
 * Carries a single success flag, declared with a capitalised property name.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class SuccessResponse(
    val Success: Boolean
)
