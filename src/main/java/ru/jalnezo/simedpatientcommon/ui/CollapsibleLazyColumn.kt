/*
 * Renders a list of sections, each with a clickable header that shows or hides that section's
 * items, and keeps the open section keys in a shared CollapsibleColumnState. A header click
 * toggles its key in expandedKeys. It then either marks the key in animationOngoing, so the next
 * composition draws the items in one height-animated Column, or it scrolls the list instead. When
 * the animation ends the key is dropped: an open section falls back to ordinary lazy items and a
 * closed one emits nothing.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

/**
 * Seeds the expanded set from expandedSections, so listOf(3) starts with the section whose key is
 * 3 already open.
 */
@Composable
fun rememberCollapsibleColumnState(
    expandedSections: List<Int> = emptyList()
): CollapsibleColumnState {
    val listState = rememberLazyListState()
    val expandedKeys = remember {
        mutableStateSetOf<Int>().apply { addAll(expandedSections) }
    }
    // rememberSaveable runs this lambda only when nothing was restored, so the freshly remembered
    // set and list state feed only the first creation and the Saver supplies the state after
    // restoration.
    return rememberSaveable(saver = CollapsibleColumnState.Saver) {
        CollapsibleColumnState(expandedKeys, listState)
    }
}

/**
 * Section keys from sectionKey double as LazyColumn item keys, so they must be unique across
 * sections. Items are looked up in sectionContent by the same key, and itemRender gets each item
 * with its index and the section's item count.
 */
@Composable
fun <T, A> CollapsibleLazyColumn(
    sections: List<T>,
    sectionContent: Map<Int, List<A>>,
    sectionKey: (T) -> Int,
    header: @Composable RowScope.(T) -> Unit,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    state: CollapsibleColumnState = rememberCollapsibleColumnState(),
    itemRender: @Composable (A, Int, Int) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // Keys of sections whose height animation is running; while a key is present, its section is
    // drawn as a single animated item instead of lazy items.
    val animationOngoing = remember { mutableStateSetOf<Int>() }
    val animationKeys = remember { mutableStateListOf<Any?>() }
    // Window height converted from pixels to a dp number, used as the open height the animation
    // grows to; for example, 2400 px at density 3 gives 800f.
    val fullScreenHeight = with(density) {
        windowInfo.containerSize.height.toDp().value
    }
    val listState = state.listState
    LazyColumn(
        modifier = modifier,
        state = listState
    ) {
        sections.forEachIndexed { index, section ->
            val key = sectionKey(section)
            // Read on each composition, so the click handler sees the state before its toggle,
            // while the animated item sees the state after it.
            val collapsed = !state.expandedKeys.contains(key)
            // A key missing from sectionContent gives an empty section rather than an error.
            val sectionItems: List<A> = sectionContent[key] ?: emptyList()
            item(
                key = key
            ) {
                // The outer 2 dp vertical padding sits outside the background and leaves a gap
                // between headers, while the inner padding sits inside it.
                Row(
                    Modifier
                        .clickable(
                            onClick = {
                                if (collapsed) state.expandedKeys += key
                                else state.expandedKeys -= key
                                // Scroll instead of animating the height when the last section's
                                // header already sits at the bottom of the viewport
                                val shouldScroll =
                                    (index == sections.lastIndex &&
                                            !(listState.layoutInfo.visibleItemsInfo.isEmpty()
                                                    || listState.layoutInfo.visibleItemsInfo.last().key != key
                                                    || listState.layoutInfo.viewportEndOffset - listState.layoutInfo.visibleItemsInfo.last().offset > listState.layoutInfo.visibleItemsInfo.last().size)) || !animated
                                if (!shouldScroll) animationOngoing += key
                                else if (collapsed)
                                    coroutineScope.launch {
                                        // Reached when a section opens without the height
                                        // animation, either because animated is false or because
                                        // the last header sits at the bottom; scrolling 400 px
                                        // over 500 ms brings the newly shown items into view,
                                        // while closing in that case just removes them.
                                        listState.animateScrollBy(400f, tween(durationMillis = 500))
                                    }
                            }
                        )
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .background(colorResource(id = R.color.colorMainPageBackground))
                        .padding(
                            horizontal = dimensionResource(R.dimen.page_horizontal_padding),
                            vertical = 10.dp
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    header(section)
                    Icon(
                        imageVector = if (collapsed) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                        contentDescription = "",
                        tint = colorResource(R.color.colorBlackText)
                    )
                }
            }
            if (animationOngoing.contains(key)) {
                item {
                    // Starts at the full height when closing and at 0 when opening, so the Column
                    // shrinks or grows between those two bounds.
                    val maxHeightDp = remember { Animatable(if (collapsed) fullScreenHeight else 0f) }
                    // A second click mid-animation flips collapsed, so this effect restarts and
                    // animates from the current height toward the new target; the cancelled run
                    // never reaches the removal below.
                    LaunchedEffect(animationKeys, collapsed) {
                        maxHeightDp.animateTo(
                            targetValue = if (collapsed) 0f else fullScreenHeight,
                            animationSpec = tween(durationMillis = 500)
                        )
                        // Removing the key drops this item, and an open section then shows its
                        // items through itemsIndexed instead.
                        animationOngoing -= key
                    }
                    // heightIn only caps the height, so once the cap passes the section's natural
                    // height the Column stops changing size.
                    Column(
                        modifier = Modifier.heightIn(max = maxHeightDp.value.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // For the length of the animation, all items are composed at once here
                        // rather than lazily.
                        sectionItems.forEachIndexed { index, item ->
                            itemRender(item, index, sectionItems.size)
                        }
                    }
                }
            } else if (!collapsed) {
                // Settled open sections emit one lazy item per entry.
                itemsIndexed(sectionItems) { index, item ->
                    itemRender(item, index, sectionItems.size)
                }
            }
        }
    }
}
