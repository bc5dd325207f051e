/*
 * Immutable data holder of medorgId, barcode and phone plus a list of Int messages.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteMessagesRequest(val medorgId: Int,
                                 val barcode: String,
                                 val phone: String,
                                 val messages: List<Int>
)
