package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Услуга в корзине записи: количество и цена одной услуги.
 */
data class InternetEntryBasketService(
    val servId: Int,
    val count: Int,
    val cost: Double
)
