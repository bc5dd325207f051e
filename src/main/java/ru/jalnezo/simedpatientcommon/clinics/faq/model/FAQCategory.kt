package ru.jalnezo.simedpatientcommon.clinics.faq.model

/**
 * Категория частых вопросов; [order] - порядок показа.
 */
data class FAQCategory(
    val id: Int,
    val name: String,
    val order: Int,
    val questions: List<FAQQuestion>
)
