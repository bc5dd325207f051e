/*
 * Carries one filled-in questionnaire: its id, type, identifier, name, content text and entry
 * date.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class CompletedForm(
    val questionaryId: Int,
    val questionaryType: QuestionaryType,
    val guid: String,
    val name: String,
    val content: String,
    val inputDate: String,
)
