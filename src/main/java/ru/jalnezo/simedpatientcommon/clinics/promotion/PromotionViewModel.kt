/*
 * Fetches the clinic's promotions and decodes each banner once, before the list is published. It
 * also tracks a selected promotion that may need a second request to get its pages. Page pictures
 * are loaded on demand and kept in a map for the life of the view model. The show and record
 * statistics calls only log their failures and never change the published state.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionContentItemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnShowPromotionRequest
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The clinic's promotions for the main user: the strip, the selected promotion with its pages,
 * the pictures of the pages, and the statistics the clinic keeps (shown, went to record).
 */
class PromotionViewModel(application: Application) : BaseViewModel(application) {
    private val _promotions = MutableStateFlow<List<Promotion>>(emptyList())
    private val _selectedPromotion = MutableStateFlow<Promotion?>(null)
    /** Pictures of the pages by item id; a null value records a failed load. */
    private val images = mutableMapOf<Int, ImageBitmap?>()
    /** The promotion most recently passed to [setSelectedPromotion]. */
    private var requestedPromotion: Promotion? = null

    val promotions: StateFlow<List<Promotion>> = _promotions.asStateFlow()
    val selectedPromotion: StateFlow<Promotion?> = _selectedPromotion.asStateFlow()

    fun loadPromotions() {
        getScope().launch {
            try {
                val promotions = getService().getPromotions(
                    GetPromotionsRequest(getMedorgId(), getMainUserBarcode(), getMainUserPhone())
                ).promotions
                // Only promotions flagged with a banner that also carry non-empty banner data are
                // decoded. runCatching turns a decoding error into a null bitmap, so one bad
                // banner does not abort the list, and that card shows only its text.
                promotions.filter { it.hazBannerImage && !it.bannerImage.isNullOrEmpty() }.forEach {
                    it.decodedBitmap = runCatching { ImageHelper.Base64ToBitmap(it.bannerImage!!)?.asImageBitmap() }.getOrNull()
                }
                // The list is published only after decoding, so the cards first appear with their
                // bitmaps already set.
                _promotions.value = promotions
            } catch (e: Exception) {
                // On failure the previously published list stays as it was.
                addMessageToErrorLog("GetPromotions: ${e.message}", "PromotionViewModel")
            }
        }
    }

    /**
     * Selects [promotion] for the promotion page and tells the clinic it was shown; a promotion
     * without its pages is published once GetPromotion has completed it.
     */
    fun setSelectedPromotion(promotion: Promotion?) {
        // This is recorded before anything else so the coroutine below can tell whether a newer
        // selection has replaced this one.
        requestedPromotion = promotion
        // A promotion without pages is held back as null until the full version arrives. Passing
        // null clears the selection.
        _selectedPromotion.value = promotion?.takeIf { it.Items.isNotEmpty() }
        if (promotion == null) return
        getScope().launch {
            try {
                // The inner try logs a failed show notification on its own, so the pages are still
                // fetched.
                try {
                    getService().onShowPromotion(
                        OnShowPromotionRequest(getMedorgId(), getMainUserBarcode(), getMainUserPhone(), promotion.id)
                    )
                } catch (e: Exception) {
                    addMessageToErrorLog("OnShowPromotion ${promotion.id}: ${e.message}", "PromotionViewModel")
                }
                if (promotion.Items.isEmpty()) {
                    val full = getService().getPromotion(
                        GetPromotionRequest(getMedorgId(), getMainUserBarcode(), getMainUserPhone(), promotion.id)
                    )
                    // The full promotion is published only if it is still the latest request and
                    // nothing has been published since. For example, tap A (no pages) and then B
                    // (with pages): B shows at once, and A's late response is dropped because
                    // requestedPromotion is B.
                    if (requestedPromotion === promotion && _selectedPromotion.value == null) _selectedPromotion.value = full
                }
            } catch (e: Exception) {
                // A failed page fetch leaves selectedPromotion null.
                addMessageToErrorLog("Promotion ${promotion.id}: ${e.message}", "PromotionViewModel")
            }
        }
    }

    fun onRecordFromPromotion(promotionId: Int) {
        getScope().launch {
            try {
                getService().onGoToRecordFromPromotion(
                    OnGoToRecordFromPromotionRequest(getMedorgId(), getMainUserBarcode(), getMainUserPhone(), promotionId)
                )
            } catch (e: Exception) {
                addMessageToErrorLog("OnGoToRecordFromPromotion: ${e.message}", "PromotionViewModel")
            }
        }
    }

    /** The picture of a page when it was loaded before, else null. */
    fun getPromotionContentItem(itemId: Int): ImageBitmap? = images[itemId]

    suspend fun loadPromotionContentItem(itemId: Int): ImageBitmap? {
        // containsKey is used rather than a null check, so a cached failure (a null value) is
        // returned without a retry. For example, item 5 fails once and every later call returns
        // null straight from the map.
        if (images.containsKey(itemId)) return images[itemId]
        val image = try {
            val item = getService().getPromotionContentItem(
                GetPromotionContentItemRequest(getMedorgId(), getMainUserBarcode(), getMainUserPhone(), itemId)
            )
            // A missing image field, or data that does not decode to a bitmap, gives null.
            item.image?.let { ImageHelper.Base64ToBitmap(it)?.asImageBitmap() }
        } catch (e: Exception) {
            null
        }
        // Successes and failures are both cached here, and this is what getPromotionContentItem
        // reads.
        images[itemId] = image
        return image
    }
}
