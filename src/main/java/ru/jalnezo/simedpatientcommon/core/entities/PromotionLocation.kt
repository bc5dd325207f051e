/*
 * Where a promotion is placed; Gson maps the JSON strings "0" and "1" to these constants.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionLocation(val location: Int)
{
    @SerializedName("0") Any(0), // 0 - Любое
    @SerializedName("1") MainScreenTop(1) // 1 - Главный экран
}
