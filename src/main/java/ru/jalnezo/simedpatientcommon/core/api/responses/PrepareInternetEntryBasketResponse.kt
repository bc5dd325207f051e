package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.api.requests.InternetRecordContextRow

/**
 * Корзина записи: полная сумма, сумма к оплате со скидкой и услуги с ценами.
 */
data class PrepareInternetEntryBasketResponse(
    val sumTotal: Double?,
    val sumDiscount: Double?,
    val services: List<InternetRecordContextRow>
)
