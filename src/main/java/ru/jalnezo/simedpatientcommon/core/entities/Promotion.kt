package ru.jalnezo.simedpatientcommon.core.entities

import androidx.compose.ui.graphics.ImageBitmap

/**
 * decodedBitmap is a var in the primary constructor, so equals and hashCode include it. Assigning
 * a bitmap changes how the instance compares and hashes.
 */
data class Promotion(
    val id: Int, // id
    val type: PromotionType, // type - 0 - Любой, 1 - Реклама, 2 - Промо-акция, 3 -Статья
    val contentType: PromotionContentType, // contentType - 0 - Любой, 1 - Ссылка на внешний ресурс, 2 - Простое сообщение (одна страница), 3 - Многостраничное сообщение
    val location: PromotionLocation, // location - Месторасположение: 0 - Любое, 1 - Главный экран
    val bannerText: String, // bannerText
    val hazBannerImage: Boolean = false, // hazBannerImage - false - не установлено значение
    val bannerImage: String? = null, // bannerImage
    val link: String? = null, // link
    val allowRecord: Boolean = false, // allowRecord - false - не установлено значение
    val recordObjectType: PromotionRecordType = PromotionRecordType.Any, // recordObjectType
    val recordObjectId: String? = null, // recordObjectId - Идентификатор записываемой сущности
    val creationDate: String, // creationDate
    val expiryDate: String, // expiryDate
    val startDate: String, // startDate
    val Items: List<PromotionContentItem> = listOf(),
    var decodedBitmap: ImageBitmap? = null,
)
{
    companion object {
        /**
         * Builds a placeholder with id -1 and every enum set to Any. Optional fields keep their
         * declared defaults.
         */
        fun createEmpty(): Promotion {
            return Promotion(
                id = -1,
                type = PromotionType.Any,
                contentType = PromotionContentType.Any,
                location = PromotionLocation.Any,
                bannerText = "",
                creationDate = "",
                expiryDate = "",
                startDate = ""
            )
        }
    }
}
