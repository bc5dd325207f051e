/*
 * Adds an Int promoContId to the medorgId, barcode and phone trio.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetPromotionContentItemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoContId: Int
)
