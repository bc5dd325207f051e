package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The record id is paired with the id of the promotion it came from.
 */
data class OnCreateRecordFromPromotionRequest
(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoId: Int,                // Id акции.
    val idr: Int,                    // Id записи из акции.
);
