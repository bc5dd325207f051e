/*
 * Enumerates print form kinds, each mapped to a fixed integer code.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

enum class OrderPrintFormType(val type: Int)
{
    TovCheck(1),
    TovCheckPersonContract(2);
}
