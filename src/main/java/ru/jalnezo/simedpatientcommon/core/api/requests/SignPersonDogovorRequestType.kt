/*
 * Assigns Int code 1 to sign and 2 to request, read through type.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

enum class SignPersonDogovorRequestType(val type: Int) {
    sign(1),
    request(2)
}
