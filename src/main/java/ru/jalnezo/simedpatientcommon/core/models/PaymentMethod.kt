/*
 * Lists the payment choices, each with a numeric code, a display title and an optional drawable;
 * None and NoPayment have an empty title and no icon. toPaymentType sends only PayByDMS to DMS,
 * and every other value, None included, to Person.
 */
package ru.jalnezo.simedpatientcommon.core.models

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

enum class PaymentMethod(val method: Int, val title: String = "", val icon: Int? = null) {
    None(0),
    NoPayment(1),
    PayLater(2, "Оплатить в клинике", R.drawable.ic_nav_branches),
    PayNow(3, "Оплатить онлайн", R.drawable.ic_nav_client_card),
    PayByDMS(4, "Оплата за счёт ДМС", R.drawable.ic_file_text);

    fun toPaymentType() : PaymentType {
        return when (this) {
            PayByDMS -> PaymentType.DMS
            else -> PaymentType.Person
        }
    }
}
