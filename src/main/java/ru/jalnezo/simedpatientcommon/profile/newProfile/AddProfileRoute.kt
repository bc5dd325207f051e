/*
 * A serializable object with no fields, usable as a type-safe navigation route.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import kotlinx.serialization.Serializable

@Serializable
data object AddProfileRoute
