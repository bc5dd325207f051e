package ru.jalnezo.simedpatientcommon.notifications.models

/**
 * Сообщение (уведомление) пациенту с сервера.
 * [readed] - прочитано пациентом, [needPush] - показать системное уведомление,
 * [image] - изображение в Base64 (null - нет изображения),
 * [allowRecord], [recordObjectType], [recordObjectId] - запись на приём из уведомления.
 */
data class Message(
    val id: Int,
    val title: String,
    val content: String,
    val dateTime: String,
    val needPush: Boolean,
    val readed: Boolean,
    val image: String?,
    val objectType: Int,
    val objectId: String?,
    val allowRecord: Boolean,
    val recordObjectType: Int,
    val recordObjectId: Int
)
