package ru.jalnezo.simedpatientcommon.clinics.faq.model

/**
 * Частые вопросы клиники по категориям.
 */
data class FAQDataModel(
    val categories: List<FAQCategory>
)
