/*
 * Selects the layout BonusExpireInfo uses for its expiry line and link.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

enum class BonusExpireInfoFormat {
    ClientCard,
    MainScreen
}
