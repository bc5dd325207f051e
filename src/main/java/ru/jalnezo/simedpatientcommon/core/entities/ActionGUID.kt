package ru.jalnezo.simedpatientcommon.core.entities

/** Тело запроса CheckAuthorization: guid запроса авторизации (ActionGUID ответа registration/authorization). */
data class ActionGUID(
    val ActionGUID: String
)
