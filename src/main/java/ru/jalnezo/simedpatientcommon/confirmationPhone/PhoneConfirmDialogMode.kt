/*
 * Reasons for which the phone or email confirmation dialog is shown.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

enum class PhoneConfirmDialogMode {
    DeleteUser, SignDocument, ResetPassword, ConfirmPhone, ConfirmEmail,
    Invalid
}
