/*
 * Survey kinds, which Gson reads from the JSON strings "1" and "11".
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class QuestionaryType (val type: Int) {
    @SerializedName("1") MedInspectionRequest(1),
    @SerializedName("11") ReceptionRequest(11)
}
