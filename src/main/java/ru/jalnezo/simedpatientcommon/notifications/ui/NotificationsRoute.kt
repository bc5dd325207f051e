package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

/**
 * Graph route of the notifications screens (list, detail and the reception reminder chat).
 */
@Serializable
object NotificationsRoute

/**
 * Route of the reception reminder chat (NotificationDialogPage).
 */
@Serializable
object NotificationsMessagesRoute
