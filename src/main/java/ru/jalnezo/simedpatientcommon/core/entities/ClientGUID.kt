/*
 * Holds a client identifier string, which is empty when none is given.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ClientGUID(
    val GUID: String = "",
)
