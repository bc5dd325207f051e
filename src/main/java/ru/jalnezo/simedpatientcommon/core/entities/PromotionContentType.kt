package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

/**
 * Gson matches entries by SerializedName, so each wire code must be kept equal to its type value
 * by hand.
 */
enum class PromotionContentType(val type: Int)
{
    @SerializedName("0") Any(0),
    @SerializedName("1") ExternalLink(1), // Ссылка на внешний ресурс
    @SerializedName("2") SimpleMessage(2), // Простое сообщение (одна страница)
    @SerializedName("3") MultipageMessage(3)   // Многостраничное сообщение
}
