/*
 * Shows a full-screen page for one promotion, using only its first item: an optional header, an
 * optional image, linkified text and a record button. The image is first taken from
 * PromotionViewModel's getPromotionContentItem. If that gives nothing, it is loaded in a
 * LaunchedEffect, and a loading indicator replaces the content until then. Both view models are
 * scoped to the hosting activity, so their state is shared with other composables on that
 * activity. A tap anywhere on the page calls onClose, and the button calls onRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
internal fun PromotionSinglePage(
    promotion: Promotion,
    onClose: () -> Unit,
    onRecord: (Promotion) -> Unit
) {
    if (promotion.Items.isEmpty()) return
    // The cast throws unless the page is hosted in a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    val viewModel = viewModel<PromotionViewModel>(viewModelStoreOwner = activity)
    val recordViewModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)

    val promotionItem = promotion.Items[0]
    // remember keeps this first lookup across recompositions, so the synchronous lookup is not
    // repeated on every redraw.
    var image by remember { mutableStateOf(if (promotionItem.hazImage) viewModel.getPromotionContentItem(promotionItem.itemId) else null) }
    // An item without an image never shows the loader, and one with an image shows it until a
    // non-null bitmap arrives.
    val isLoading = promotionItem.hazImage && image == null
    val scrollState = rememberScrollState()
    // Collected so the record button is disabled while a record is already starting.
    val isRecordStarting by recordViewModel.isRecordStarting
        .collectAsState()
    // Runs once per item id. If loadPromotionContentItem returns null, image stays null and the
    // loader remains.
    LaunchedEffect(promotionItem.itemId) {
        if (promotionItem.hazImage && image == null)
            image = viewModel.loadPromotionContentItem(promotionItem.itemId)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pagePadding(10.dp)
            .then(if (isLoading) Modifier else Modifier.verticalScroll(scrollState))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose)
        ,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (isLoading)
            FullScreenLoadingIndicator()
        else {
            if (!promotionItem.header.isNullOrEmpty())
                Text(
                    text = promotionItem.header,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            if (promotionItem.hazImage)
                // When not loading and hazImage is true, image is non-null, so this always draws
                // it.
                image?.let {
                    Image(
                        it,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally)
                        ,
                        contentScale = ContentScale.FillWidth,
                    )
                }
            if (!promotionItem.text.isNullOrEmpty()) {
                LinkifyText(
                    text = promotionItem.text,
                    color = colorResource(R.color.colorTextSecondary)
                )
            }
            // Without allowRecord, the page is read-only apart from closing.
            if (promotion.allowRecord)
                PrimaryButton(
                    text = "Записаться",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isRecordStarting
                ) {
                    // The whole promotion is passed, not just the displayed item.
                    onRecord(promotion)
                }
        }
    }
}
