/*
 * Bundles medorgId, barcode and phone for a promotions query; promotionType and location fall back
 * to Any when a caller omits them.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PromotionLocation
import ru.jalnezo.simedpatientcommon.core.entities.PromotionType

data class GetPromotionsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promotionType: PromotionType = PromotionType.Any,
    val location: PromotionLocation = PromotionLocation.Any,
)
