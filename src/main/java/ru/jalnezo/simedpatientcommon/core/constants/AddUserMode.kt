/*
 * Maps integer codes to add-user modes.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class AddUserMode(val type: Int) {
    Default(1),
    Blocked(2),
    Underage(3),
    ;

    companion object {
        fun fromInt(type: Int): AddUserMode {
            // Unknown codes such as 0 fall back to Default, never null.
            return entries.find { it.type == type } ?: Default
        }
    }
}
