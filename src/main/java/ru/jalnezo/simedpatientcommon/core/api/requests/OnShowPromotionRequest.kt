package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Same fields as OnGoToRecordFromPromotionRequest, so only the class tells them apart.
 */
data class OnShowPromotionRequest
(
    val medorgId: Int,                     // ИД организации
    val barcode: String,               // Штрих-код пациента в SIMED360.
    val phone: String,                 // Телефон пациента подключенный к аккаунту с заданным штрих-кодом в SIMED360.
    val promoId: Int,
);
