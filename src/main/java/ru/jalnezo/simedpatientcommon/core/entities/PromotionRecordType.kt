/*
 * Kind of entity a promotion lets the user book, read by Gson from the string codes "0" to "3".
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionRecordType(val type: Int) {
    @SerializedName("0") Any(0), // 0 - Не определено
    @SerializedName("1") Worker(1), // 1 - Сотрудник
    @SerializedName("2") Doctor(2),
    @SerializedName("3") Service(3); // 3 - Услуга

    companion object {
        private val map = entries.associateBy(PromotionRecordType::type)
        /**
         * Looks up by the numeric type, so a code outside 0 to 3, such as 4, returns null.
         */
        fun fromInt(type: Int): PromotionRecordType? = map[type]
    }
}
