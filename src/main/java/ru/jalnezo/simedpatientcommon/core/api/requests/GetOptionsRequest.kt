/*
 * Wraps a single Int medorgId; as a data class it gets value equality and copy.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetOptionsRequest(
    val medorgId: Int
)
