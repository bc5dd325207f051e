/*
 * Maps stored algorithm codes to hash algorithms.
 */
package ru.jalnezo.simedpatientcommon.pinlock

enum class Algorithm(val value: String) {
    SHA1("1"), SHA256("2");
    companion object {
        fun getAlgorithm(text: String? ): Algorithm {
            // Unknown, empty or null codes fall back to SHA1.
            return entries.firstOrNull {  it.value == text } ?: SHA1
        }
    }
}
