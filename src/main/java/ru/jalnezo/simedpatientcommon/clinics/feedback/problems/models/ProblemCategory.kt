package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

/**
 * Категория обращения.
 */
data class ProblemCategory(
    val id: Int,
    val name: String
)
