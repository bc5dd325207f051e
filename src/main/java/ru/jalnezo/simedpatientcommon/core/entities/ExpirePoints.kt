package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Сгорающие баллы
 */
data class ExpirePoints(
    val points: Int,            // Баллы
    val expireDateTime: String  // Дата-время сгорания
)
