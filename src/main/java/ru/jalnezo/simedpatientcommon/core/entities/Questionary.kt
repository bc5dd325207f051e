package ru.jalnezo.simedpatientcommon.core.entities

/**
 * No field is nullable or defaulted, so every value must be supplied at construction.
 */
data class Questionary(
    val id: Int,// - id опроса
    val name: String, // - наименование опроса
    val link: String,// - Ссылка на опрос
    val uid: String,// - uid заполненного опроса
    val questionaryType: QuestionaryType,// - Тип опроса
    val comment: String,// - комментарий завершения опроса
)
