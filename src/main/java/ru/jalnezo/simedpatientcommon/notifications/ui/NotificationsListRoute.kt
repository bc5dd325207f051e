/*
 * Serializable route arguments: a top-level flag and a notification number, both with defaults.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsListRoute(
    val isTopLevel: Boolean = true,
    val openNotification: Int = 0
)
