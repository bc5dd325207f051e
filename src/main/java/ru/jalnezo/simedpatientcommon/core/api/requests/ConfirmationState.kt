/*
 * Lists the confirmation answers, each with a numeric id; Gson writes and reads each one as that
 * id in string form, such as "11".
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import com.google.gson.annotations.SerializedName

enum class ConfirmationState(val id: Int) {
    @SerializedName("0")
    None(0),
    @SerializedName("11")
    Agree(11),
    @SerializedName("12")
    Disagree(12),
    @SerializedName("13")
    NoAnswer(13),
    @SerializedName("14")
    NeedOperatorHelp(14);
}
