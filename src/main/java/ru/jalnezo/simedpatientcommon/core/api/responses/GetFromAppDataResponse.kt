/*
 * Carries one app data record: its uid, an integer type and string content.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetFromAppDataResponse(
    val uid: String,
    val type: Int,
    val content: String
)
