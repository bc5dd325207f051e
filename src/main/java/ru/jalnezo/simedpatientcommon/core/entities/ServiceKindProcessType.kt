/*
 * Enum of two process types keyed by integer codes; Gson reads and writes each as its code string.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class ServiceKindProcessType(val value: Int) {
    @SerializedName("1") WorkerServices(1),
    @SerializedName("2") ServicesWorker(2);

    companion object {
        /**
         * Linear scan; returns null for unknown codes.
         */
        fun fromInt(value: Int) = entries.firstOrNull { it.value == value }
    }
}
