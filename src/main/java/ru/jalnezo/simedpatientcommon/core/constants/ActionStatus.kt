/*
 * Maps integer codes to action outcomes; getActionStatus scans the entries and returns Invalid
 * when no code matches.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ActionStatus(val status: Int) {
    Invalid(0),
    Sent(1),
    Success(2),
    Error(3),
    Lost(4),
    InternalError(5),
    ;

    companion object {
        @JvmStatic
        fun getActionStatus(status: Int): ActionStatus {
            // For example, 7 matches no entry and yields Invalid.
            return entries.firstOrNull { it.status == status } ?: Invalid
        }
    }
}
