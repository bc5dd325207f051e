/*
 * Enumerates the two deny-cancel dialog modes, Worker and Time.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

enum class DenyCancelDialogMode{
    Worker,
    Time
}
