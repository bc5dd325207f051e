/*
 * Assigns integer codes 0 to 6 to payment kinds, with None as 0.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class PaymentType(val type: Int) {
    None(0),
    Person(1),
    Organization(2),
    DMS(3),
    OMS(4),
    Budget(5),
    Free(6)
}
