/*
 * Labels the available and completed questionnaire sections, each with a numeric id.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

enum class QuestionnairesContentType(val id: Int, val text: String) {
    Available(0, "Анкеты, которые можно заполнить"),
    Completed(1, "Заполненные анкеты")
}
