/*
 * Argument-free serializable object that identifies the main page as a route.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import kotlinx.serialization.Serializable

@Serializable
data object MainPageRoute
