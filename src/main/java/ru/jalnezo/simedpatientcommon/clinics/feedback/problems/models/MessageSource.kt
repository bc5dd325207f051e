/*
 * Message sender sides, which Gson maps to and from string codes.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

import com.google.gson.annotations.SerializedName

enum class MessageSource(val type: Int) {
    @SerializedName("1")
    Clinic(1),
    @SerializedName("2")
    Patient(2),
}
