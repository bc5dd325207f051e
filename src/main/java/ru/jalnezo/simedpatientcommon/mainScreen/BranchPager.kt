/*
 * Shows a card with a branch map image above a swipeable pager of branch names and addresses, plus
 * a call button and a page indicator. Branches come from the default clinic that ClinicRepository
 * exposes as state. A LaunchedEffect follows the pager's current page and writes that branch's map
 * bitmap into the shared map state, which the map box then draws. When singleBranch is set, the
 * pager has one page and every lookup picks the branch with that id instead of indexing by page.
 * Horizontal drags over the map are summed in dragOffset and turn the pager on release, and a tap
 * on the map or pager area passes the branch id to navigateToMap.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * Centers the branch name over its address, showing empty text for null fields; the address is
 * fixed at exactly two lines, so pages keep the same height whether the address is short or long.
 */
@Composable
fun BranchInfo(
    data: BranchDataModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = data.name ?: "",
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
        Text(
            text = data.address ?: "",
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2
        )
    }
}

@Composable
fun BranchPager(
    navigateToMap: (Int) -> Unit,
    singleBranch: Int?
) {
    // The cast fails unless the composition is hosted by a ComponentActivity; the activity is
    // needed for the repository and for the phone call.
    val activity = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    // The map width is the screen width minus 60 dp and its height is three quarters of that, e.g.
    // a 360 dp screen gives 300 dp and a 225 dp tall box.
    val clinicImageSize = (LocalConfiguration.current.screenWidthDp - 60).dp
    val clinicImageHeight = clinicImageSize * 3 / 4
    // Pixel width for the swipe threshold: 300 dp at density 2 is 600 px, so a swipe must pass 90
    // px.
    val clinicImageSizePx = with(LocalDensity.current) { clinicImageSize.toPx() }.roundToInt()
    // Sums the horizontal movement of one drag gesture; onDragEnd reads it and resets it to zero.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val clinicRepository = remember { ClinicRepository.getInstance(activity) }
    val clinic = clinicRepository.defaultClinic.collectAsState()
    // Holds the bitmap for the branch being shown; the loader effect writes it and the map box
    // reads it.
    val map = remember { mutableStateOf<ImageBitmap?>(null) }
    // In single-branch mode there is one page even before the clinic loads; otherwise there are
    // zero pages while the clinic or its branches are null.
    val pagerState = rememberPagerState(
        pageCount = {
            if (singleBranch != null)
                1
            else
                clinic.value?.branches?.size ?: 0
        }
    )
    // Keyed on the clinic value, so a new clinic restarts the collector with fresh branches;
    // snapshotFlow emits the current page at once and again on each change. The cached map is
    // tried first, and getBranchMapImage is called only when the cache gives null. If no branch
    // matches, map keeps its previous bitmap.
    LaunchedEffect(pagerState, clinic.value) {
        snapshotFlow { pagerState.currentPage }.collect { page ->
            val branch =
                if (singleBranch != null)
                    clinic.value?.branches?.find { it.branchId == singleBranch }
                else
                    clinic.value?.branches?.getOrNull(page)
            branch?.let { branch ->
                map.value = clinicRepository.getBranchMapCacheItem(branch.medorgId, branch.branchId)
                if (map.value == null)
                    map.value = clinicRepository.getBranchMapImage(branch.medorgId, branch.branchId)
            }
        }
    }

    val branches = clinic.value?.branches
    // Uses settledPage, so the call button follows a page only once scrolling stops, while the tap
    // handler, map URL and loader use currentPage.
    val currentBranch =
        if (singleBranch != null)
            branches?.firstOrNull { it.branchId == singleBranch }
        else
            branches?.getOrNull(pagerState.settledPage)
    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = dimensionResource(R.dimen.page_horizontal_padding))
            .fillMaxWidth(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(R.color.colorWhite),
        )
    ) {
        Text(
            modifier = Modifier
                .padding(top = 10.dp)
                .align(Alignment.CenterHorizontally),
            text = stringResource(R.string.main_screen_branch_pager_header),
            color = colorResource(R.color.colorBlackText),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // The clickable area spans the map and the pager row; a tap does nothing when no branch
        // matches.
        Column(
            modifier = Modifier
                .padding(vertical = 10.dp)
                .clickable {
                    val branch =
                        if (singleBranch != null)
                            branches?.firstOrNull { it.branchId == singleBranch }
                        else
                            branches?.getOrNull(pagerState.currentPage)
                    branch?.let { branch ->
                        navigateToMap(branch.branchId)
                    }
                },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The gesture block is keyed on Unit, so it is installed once and keeps the values it
            // captured then. Example with a 90 px threshold: a 120 px drag to the right on page 2
            // scrolls to page 1, while a leftward drag on the last page or a 60 px drag does
            // nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(clinicImageHeight)
                    .padding(horizontal = 15.dp)
                    .pointerInput(key1 = Unit) {
                        // Swiping over the map turns the page once the drag exceeds 15% of the map width
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val currentPage = pagerState.currentPage
                                if (dragOffset.floatValue > 0 && dragOffset.floatValue > clinicImageSizePx * 0.15 && currentPage > 0)
                                    scope.launch {
                                        pagerState.animateScrollToPage(currentPage - 1)
                                    }
                                else if (dragOffset.floatValue < 0 && abs(dragOffset.floatValue) > clinicImageSizePx * 0.15 && currentPage < pagerState.pageCount - 1)
                                    scope.launch {
                                        pagerState.animateScrollToPage(currentPage + 1)
                                    }
                                dragOffset.floatValue = 0f
                            },
                            onHorizontalDrag = { _, dragAmount ->
                                dragOffset.floatValue += dragAmount
                            }
                        )
                    }
            ) {
                // Three cases: no bitmap yet but the branch has a map URL gives a shimmer, a
                // bitmap fills the width, and neither gives placeholder text. The URL only decides
                // whether a map is expected.
                val map = map.value
                val url =
                    (if (singleBranch != null)
                        branches?.firstOrNull { it.branchId == singleBranch }
                    else
                        branches?.getOrNull(pagerState.currentPage))?.yandexMapUrl
                if (map == null && url != null)
                    Row(
                        modifier = Modifier.fillMaxSize().shimmerEffect()
                    ) {
                    }
                else if (map != null) {
                    Image(
                        bitmap = map,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillWidth
                    )
                } else
                    PlaceholderText(
                        text =
                        "Нет данных о местоположении",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize()
                    )
            }
            Row(
                modifier = Modifier.padding(
                    start = 15.dp,
                    end = 7.5.dp
                )
            ) {
                // Takes 90% of the row width next to the call button; each page looks up its
                // branch the same way as the other lookups and draws nothing when none is found.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(0.9f)
                ) { page ->
                    val branch =
                        if (singleBranch != null)
                            branches?.firstOrNull { it.branchId == singleBranch }
                        else
                            branches?.getOrNull(page)
                    branch
                        ?.let {
                            BranchInfo(
                                data = it,
                                modifier = Modifier.padding(start = 39.5.dp)
                            )
                        }
                }
                // Dials only the first line of the phone text, e.g. "A\nB" dials "A"; the button
                // is disabled while the settled branch has no phone.
                IconButton(
                    onClick = {
                        currentBranch?.phone?.let {
                            IntentUtils.phoneCall(
                                activity,
                                it.split("\n").first()
                            )
                        }
                    },
                    enabled = currentBranch?.phone != null,
                    content = {
                        Icon(
                            imageVector = Icons.Default.Phone,
                            contentDescription = null
                        )
                    }
                )
            }
            // Shares the pager's state, so it shows one page in single-branch mode.
            PagerIndication(pagerState)
        }
    }
}
