/*
 * Carries a list of Promotion entities as a single response object.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Promotion

data class GetPromotionsResponse(
    val promotions: List<Promotion>
)
