/*
 * Immutable data holder pairing medorgId, barcode and phone with a categoryId and message text.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CreateProblemRequest(val medorgId: Int,
                                val barcode: String,
                                val phone: String,
                                val categoryId: Int,
                                val message: String
)
