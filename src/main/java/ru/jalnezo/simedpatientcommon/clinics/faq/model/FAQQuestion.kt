package ru.jalnezo.simedpatientcommon.clinics.faq.model

/**
 * Вопрос и ответ.
 */
data class FAQQuestion(
    val question: String,
    val answer: String
)
