/*
 * Service line holding its code, name, count, cost and an optional comment.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class InternetEntryServiceInfo(
    val servId: Int,
    val code: String,
    val name: String,
    val count: Int,
    val cost: Double,
    val comment: String?
)
