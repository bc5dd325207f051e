package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Unlike the create request, this one carries no record id, only the promotion.
 */
data class OnGoToRecordFromPromotionRequest
(
    val medorgId: Int,                     // ИД организации
    val barcode: String,               // Штрих-код пациента в SIMED360.
    val phone: String,                 // Телефон пациента подключенный к аккаунту с заданным штрих-кодом в SIMED360.
    val promoId: Int,
);
