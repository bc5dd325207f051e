/*
 * Has the same fields as CompletedForm but no type or content.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class CompletedFormInfo(
    val questionaryId: Int,
    val guid: String,
    val name: String,
    val inputDate: String,
)
