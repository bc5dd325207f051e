/*
 * Encodes bytes as lowercase hex, two characters per byte.
 */
package ru.jalnezo.simedpatientcommon.pinlock

internal fun ByteArray.toHexString(): String {
    return joinToString(separator = "") { "%02x".format(it) }
}
