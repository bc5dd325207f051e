/*
 * Holds a created record's idr and guid, with error code, message and success flag.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CreateInternetRecordResponse(
    val idr: Int,
    val guid: String,
    val errorMessage: String?,
    val errorCode: Int,
    val success: Boolean
)
