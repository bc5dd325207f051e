/*
 * Groups a list of dialog steps into a single data value.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ConfirmationRecordDialogStructure(
    val steps: List<DialogStep>,
)
