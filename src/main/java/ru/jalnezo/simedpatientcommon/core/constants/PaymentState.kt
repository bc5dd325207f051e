/*
 * Maps payment availability states to integer codes; Gson reads and writes them as the JSON
 * strings "1" to "3".
 */
package ru.jalnezo.simedpatientcommon.core.constants

import com.google.gson.annotations.SerializedName

enum class PaymentState(val state: Int) {
    @SerializedName("1")
    NotAllow(1),

    @SerializedName("2")
    Allow(2),

    @SerializedName("3")
    Paid(3);

    companion object {
        fun fromInt(state: Int): PaymentState {
            // Unknown codes such as 0 fall back to NotAllow.
            return entries.firstOrNull { it.state == state } ?: NotAllow
        }
    }
}
