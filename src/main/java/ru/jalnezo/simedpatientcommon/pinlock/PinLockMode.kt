/*
 * Lists PIN screen modes. Each title is a format string that takes the PIN length through %d.
 */
package ru.jalnezo.simedpatientcommon.pinlock

enum class PinLockMode(val title: String) {
    Disabled(""),
    CreatePin("Создайте %d-значный пин-код"),
    ConfirmPin("Подтвердите ваш %d-значный пин-код"),
    UnlockPin("Введите свой %d-значный пин-код")
}
