/*
 * Serializable singleton used as an argument-free, type-safe navigation route key.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import kotlinx.serialization.Serializable

@Serializable
data object TaxationIdentityDocRoute
