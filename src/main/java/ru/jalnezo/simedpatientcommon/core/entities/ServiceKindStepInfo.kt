/*
 * Immutable data holder pairing a title with a description string.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ServiceKindStepInfo(
        val title: String,
        val description: String
)
