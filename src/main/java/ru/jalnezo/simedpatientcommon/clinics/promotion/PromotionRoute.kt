package ru.jalnezo.simedpatientcommon.clinics.promotion

import kotlinx.serialization.Serializable

/** The page of the selected promotion (PromotionViewModel.selectedPromotion). */
@Serializable
object PromotionRoute
