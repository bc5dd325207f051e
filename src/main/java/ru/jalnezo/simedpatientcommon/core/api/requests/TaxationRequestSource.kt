/*
 * Names the client that a taxation request comes from.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import com.google.gson.annotations.SerializedName

enum class TaxationRequestSource(val type: Int) {
    /**
     * Gson reads and writes these constants as the quoted strings "1", "2", "3", not as the Int
     * type.
     */
    @SerializedName("1")
    WebWidget(1),
    @SerializedName("2")
    Mobile(2),
    @SerializedName("3")
    WebLK(3)
}
