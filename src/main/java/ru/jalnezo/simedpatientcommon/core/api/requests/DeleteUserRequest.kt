/*
 * Immutable holder whose phone precedes barcode, unlike sibling requests; both are Strings, so
 * swapped positional arguments still compile.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteUserRequest(val medorgId: Int,
                        val phone: String,
                        val barcode:String
)
