/*
 * Draws the promotions as a horizontal row of fixed-size cards. Each card has the decoded banner
 * behind up to three lines of banner text. The view model is scoped to the activity, so the
 * promotion page reads the same selectedPromotion this strip sets. Loading starts when the strip
 * enters composition, and nothing is drawn until the list is non-empty.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentType

/**
 * The strip of the clinic's promotions. A tap on a link promotion opens the link; any other is
 * selected in PromotionViewModel before [onPromotionSelected] is called.
 */
@Composable
fun PromotionsList(onPromotionSelected: (Promotion) -> Unit) {
    // The current activity must be a ComponentActivity, or this cast throws.
    val activity = LocalActivity.current as ComponentActivity
    // Passing the activity as the owner returns the same instance to every screen that asks for it
    // this way.
    val model = viewModel<PromotionViewModel>(activity)
    val promotions by model.promotions.collectAsState()

    // Runs on each entry into composition, so returning to the screen fetches the list again.
    LaunchedEffect(Unit) { model.loadPromotions() }

    // While loading, after a failed load, or when the clinic has no promotions, the strip takes no
    // space at all.
    if (promotions.isEmpty()) return
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keys are the promotion ids, which keeps card state tied to the promotion across reloads.
        // The ids must be unique within the list.
        items(promotions, key = { it.id }) { promotion ->
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colorResource(R.color.colorPrimary))
                    .clickable {
                        // Selection happens first even for links, so the clinic is still told the
                        // promotion was shown.
                        model.setSelectedPromotion(promotion)
                        // A link promotion with a null or empty link falls through to
                        // onPromotionSelected, like any other promotion.
                        if (promotion.contentType == PromotionContentType.ExternalLink && !promotion.link.isNullOrEmpty()) {
                            // If no app can handle the link, startActivity throws
                            // ActivityNotFoundException.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(promotion.link)))
                        } else {
                            onPromotionSelected(promotion)
                        }
                    },
                contentAlignment = Alignment.BottomStart,
            ) {
                // Without a decoded banner, the card shows only the primary-colour background
                // behind the text.
                promotion.decodedBitmap?.let {
                    Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // The text is placed after the image, so it is drawn on top of it, anchored
                // bottom-start by the Box.
                Text(
                    promotion.bannerText,
                    modifier = Modifier.padding(8.dp),
                    color = colorResource(R.color.colorWhite),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 3,
                )
            }
        }
    }
}
