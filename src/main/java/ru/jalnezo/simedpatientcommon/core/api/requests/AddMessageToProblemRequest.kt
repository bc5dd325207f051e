/*
 * Groups medorgId, barcode and phone with a problem id and message text. Content type defaults to
 * Text when not given.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType

data class AddMessageToProblemRequest(
    val medorgId : Int,
    val barcode : String,
    val phone : String,
    val problemId: Long,
    val message : String,
    val contentType: MessageContentType = MessageContentType.Text
)
