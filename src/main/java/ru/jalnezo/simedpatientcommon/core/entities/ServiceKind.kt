package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Only forwardToWebLK may be null; equality compares all six fields, description included.
 */
data class ServiceKind(
    val id: Int,
    val name: String,
    val description: String,
    val processType: ServiceKindProcessType,
    val receptionKind: Int,
    val forwardToWebLK: Int?
)
