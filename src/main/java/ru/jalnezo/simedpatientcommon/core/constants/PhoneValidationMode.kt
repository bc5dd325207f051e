/*
 * Maps phone validation modes to integer codes through a map built once.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class PhoneValidationMode(val mode: Int) {
    SMS(1),
    Call(2)
    ;

    companion object {
        private val map = PhoneValidationMode.entries.associateBy(PhoneValidationMode::mode)
        /**
         * Returns null for unmapped codes, for example 0.
         */
        fun fromInt(mode: Int) = PhoneValidationMode.map[mode]
    }
}
