package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Тело запроса с одним GUID действия: {"GUID": "..."}.
 */
typealias ActionGUID = ClientGUID
