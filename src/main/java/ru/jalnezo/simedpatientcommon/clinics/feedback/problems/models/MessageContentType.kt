/*
 * Message content kinds, which Gson maps to and from string codes.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

import com.google.gson.annotations.SerializedName

enum class MessageContentType(val type: Int) {
    @SerializedName("1")
    Text(1),
    @SerializedName("2")
    Image(2),
}
