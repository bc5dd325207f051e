/*
 * Shows a promotion as full-screen pages that advance on a timer, like stories, with tap zones,
 * press-to-pause and one progress bar per page. Remembered state holds the page index, the current
 * page's progress, its bitmap, the pause flag and whether the record button is shown. One effect
 * preloads item images through PromotionViewModel. A second effect is keyed on page, bitmap and
 * pause, fills the progress every 30 ms and then moves to the next page. On the last page it can
 * reveal a record button that reports the promotion through onRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.detectPressGestures
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * pageDurationMs is the time one page takes to fill its bar: each 30 ms tick adds 30 /
 * pageDurationMs, so the default 5000 adds 0.006 per tick and needs about 167 ticks.
 */
@Composable
fun PromotionMultiPage(
    promotion: Promotion,
    pageDurationMs: Int = 5_000,
    onClose: () -> Unit,
    onRecord: (promotion: Promotion) -> Unit
) {
    // The cast needs the host to be a ComponentActivity, and the view models are scoped to that
    // activity rather than to this composable.
    val activity = LocalActivity.current as ComponentActivity
    val promotionsViewModel = viewModel<PromotionViewModel>(activity)
    val receptionsViewModel = viewModel<ReceptionRecordViewModel>(activity)

    val density = LocalDensity.current
    val widthDp = LocalConfiguration.current.screenWidthDp
    // Screen width in pixels, used as the tap width for taps reported by LinkifyText, which have
    // no pointer-scope size of their own.
    val widthPx = with(density) { widthDp.dp.toPx().toInt() }

    val page = remember { mutableIntStateOf(0) }
    val progress = remember { mutableFloatStateOf(0f) }
    val image: MutableState<ImageBitmap?> = remember { mutableStateOf(null) }
    val isRecordVisible = remember { mutableStateOf(false) }
    val stopProgress = remember { mutableStateOf(false) }
    val isRecordStarting = receptionsViewModel.isRecordStarting.collectAsState()

    // Every later step indexes Items[page], so an empty promotion closes at once and draws
    // nothing.
    if (promotion.Items.isEmpty()) {
        onClose()
        return
    }

    // Remembered without keys, so the lambda keeps the first promotion and onClose it captured.
    // The right third goes forward, the left third goes back, and the middle third does nothing;
    // with width 1080, x > 720 advances and x < 360 goes back. On the last page, the first forward
    // tap fills the bar and shows the record button if allowed, and a second forward tap closes.
    val onTap: (Offset, Int) -> Unit = remember {
        { offset, width ->
            if (offset.x > 2 * width / 3) {
                if (page.intValue + 1 < promotion.Items.size) {
                    ++page.intValue
                    progress.floatValue = 0f
                } else {
                    // Filling progress here does not restart the timer effect, but a running loop
                    // sees 1 on its next tick and breaks.
                    if (progress.floatValue < 1f) {
                        progress.floatValue = 1f
                        if (promotion.allowRecord) {
                            isRecordVisible.value = true
                        }
                    } else {
                        onClose()
                    }
                }

            } else if (offset.x < width / 3) {
                // On page 0 this stays on page 0 and only restarts its bar.
                page.intValue = (page.intValue - 1).coerceAtLeast(0)
                progress.floatValue = 0f
            }
        }
    }

    // Runs once and loads the items one after another. A bitmap is shown only if its item is the
    // page on screen when the load finishes, and that change restarts the timer effect.
    LaunchedEffect(Unit) {
        promotion.Items.forEachIndexed { index, item ->
            if (item.hazImage) {
                promotionsViewModel.loadPromotionContentItem(item.itemId).also {
                    if (index == page.intValue && it != null) {
                        image.value = it
                    }
                }
            }
        }
    }

    // Any key change cancels the running loop. Pressing sets stopProgress, which ends the effect
    // early with progress kept; releasing restarts it, so the bar resumes from where it stopped.
    LaunchedEffect(page.intValue, image.value, stopProgress.value) {
        if (page.intValue < 0 || page.intValue > promotion.Items.size || stopProgress.value) {
            return@LaunchedEffect
        }

        // If this returns null for an item with an image, the timer does not start. A later bitmap
        // set by the preload effect changes image.value and restarts this effect.
        image.value = promotionsViewModel.getPromotionContentItem(promotion.Items[page.intValue].itemId)
        // Items without an image go on with a null bitmap and show the default background.
        if (image.value == null && promotion.Items[page.intValue].hazImage) {
            return@LaunchedEffect
        }

        // If progress is already 1, for example after a forward tap on the last page, the loop is
        // skipped and the code goes straight to advancing.
        if (progress.floatValue < 1f) {
            delay(30)
            while (true) {
                progress.floatValue += 30f / pageDurationMs
                // Keeps the last step from passing 1 when 30 / pageDurationMs does not divide 1
                // evenly.
                progress.floatValue = progress.floatValue.coerceAtMost(1f)
                if (progress.floatValue >= 1f) {
                    break
                }
                delay(30)
            }
        }

        // The timer never closes the screen; on the last page it only reveals the record button
        // when allowed.
        if (page.intValue + 1 < promotion.Items.size) {
            progress.floatValue = 0f
            ++page.intValue
        } else if (promotion.allowRecord) {
            isRecordVisible.value = true
        }

    }

    // pointerInput(Unit) is never restarted, which works because onTap and stopProgress are
    // remembered objects.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.colorBackgroundGray))
        .pointerInput(Unit) {

            // Taps are judged against the size of this pointer area. Press and release toggle the
            // pause flag that the timer effect is keyed on.
            detectPressGestures(
                onTap = {
                    onTap(it, this.size.width)
                },
                onPress = {
                    stopProgress.value = true
                },
                onRelease = {
                    stopProgress.value = false
                }
            )
        }
    ) {

        // The loaded bitmap is stretched to fill the screen; without one, the bundled background
        // is shown.
        if (image.value != null) {
            Image(
                modifier = Modifier.fillMaxSize(),
                bitmap = image.value!!,
                contentDescription = null,
                contentScale = ContentScale.FillBounds
            )
        } else {
            Image(
                modifier = Modifier.fillMaxSize(),
                painter = painterResource(R.drawable.promotion_background_history),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
            )
        }


        // While an image page has no bitmap yet, only the loading indicator is shown, and the text
        // and record button are hidden.
        if (promotion.Items[page.intValue].hazImage && image.value == null) {
            FullScreenLoadingIndicator(false)
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .animateContentSize()
                    .fillMaxWidth()
                    .pagePadding(vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Crossfade passes each page index to the lambda, so the outgoing page keeps its
                // own text while it fades out.
                Crossfade(
                    targetState = page.intValue,
                    label = "promotions_multipage_text"
                ) {
                    val item = promotion.Items[it]
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        item.header?.let {
                            Text(
                                text = it,
                                fontSize = 24.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        item.text?.let {
                            // Taps on the text still move between pages by screen third, measured
                            // against widthPx.
                            LinkifyText(text = it, color = Color.White) {
                                onTap(it, widthPx)
                            }
                        }
                    }
                }

                // The fixed 48 dp height keeps room for the button, so the text above does not
                // jump when it appears.
                Column(
                    modifier = Modifier.height(48.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // isRecordVisible is never reset. Going back hides the button through the page
                    // check, and returning to the last page shows it again at once.
                    AnimatedVisibility(
                        enter = fadeIn(), exit = fadeOut(),
                        visible = isRecordVisible.value && page.intValue == promotion.Items.size - 1
                    ) {
                        // Disabled while the reception view model reports that a record is
                        // starting.
                        PrimaryButton(
                            modifier = Modifier.fillMaxWidth(),
                            text = "Записаться",
                            onClick = {
                                onRecord(promotion)
                            },
                            enabled = !isRecordStarting.value
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One bar per item: bars before the current page are full, the current one shows
            // progress, and later ones are empty. Clicking a bar jumps to that page and restarts
            // its bar.
            promotion.Items.forEachIndexed { index, _ ->
                val interactionSource = remember { MutableInteractionSource() }
                // The progress lambda reads the state when the bar draws, so the active bar
                // follows every 30 ms tick.
                LinearProgressIndicator(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            page.intValue = index
                            progress.floatValue = 0f
                        },
                    progress = {
                        if (index == page.intValue) {
                            progress.floatValue
                        } else if (index < page.intValue) {
                            1f
                        } else {
                            0f
                        }
                    },
                    color = colorResource(R.color.colorPrimary),
                    trackColor = colorResource(R.color.colorBackgroundGray),
                    drawStopIndicator = {
                        // no stop indicator is drawn
                    },
                    gapSize = (-10).dp,
                    strokeCap = StrokeCap.Round
                )
            }
        }
    }
}
