package ru.jalnezo.simedpatientcommon.confirmationPhone

/**
 * Private at file level, so only code in this file can use it.
 */
private enum class ConfirmationMode {
    SMS, Call, Email
}
