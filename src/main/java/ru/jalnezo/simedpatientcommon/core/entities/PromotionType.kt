/*
 * Category of a promotion; Gson maps the string codes "0" to "3" to these, with Any as 0.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionType(val type: Int) {
    @SerializedName("0") Any(0),
    @SerializedName("1") Advertising(1), // Реклама
    @SerializedName("2") PromoAction(2), // Промо-акция
    @SerializedName("3") Article(3)   // Статья
}
