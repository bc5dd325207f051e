package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

/**
 * подтверждение записи, помимо этого позволяет также выбирать тип оплаты
 */
data class ConfirmRecordMobileRequest(
        val medorgId: Int,
        val barcode: String,
        val phone: String,
        val recordGUID: String,
        val paymentType: Int = PaymentType.Person.type
)
