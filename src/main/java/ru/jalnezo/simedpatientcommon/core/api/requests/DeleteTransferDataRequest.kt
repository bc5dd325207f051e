/*
 * Immutable data holder of medorgId, barcode and phone plus the String values in dataGUIDs.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteTransferDataRequest(val medorgId: Int,
                                val barcode: String,
                                val phone: String,
                                val dataGUIDs: List<String>
)
