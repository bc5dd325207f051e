/*
 * Holds the outcome of confirming a mobile record, with optional error details.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.constants.ConfirmInternetRecordError

data class ConfirmRecordMobileResponse(
    val errorMessage: String?,
    val errorCode: Int = ConfirmInternetRecordError.None.code,
    val success: Boolean
)
