/*
 * Channels through which a confirmation code may be delivered to the user.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

internal enum class ConfirmationMode {
    SMS, Call, Email
}
