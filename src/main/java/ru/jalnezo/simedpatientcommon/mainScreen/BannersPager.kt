/*
 * Shows a horizontally paged strip of up to three account banners (taxation, DMS, identity
 * document), ordered taxation, DMS, identity document, and keeps the strip in step with visibility
 * flags held in an activity-scoped BannersViewModel. When the main user changes, the view model
 * recomputes the flags; a LaunchedEffect then rebuilds the list of banner composables, and the
 * pager renders that list. Closing a banner either scrolls the pager to a neighbour before the
 * view model drops the banner, or, for the last remaining banner, collapses the whole strip first.
 * All banners share one minimum height, raised to the tallest measured banner, so pages don't jump
 * in size while swiping.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.mainScreen.banners.IdentityDocumentBanner
import ru.jalnezo.simedpatientcommon.mainScreen.banners.TaxationBanner
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

@Composable
fun BannersPager(
    navigateToEditDMS: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    navigateToTaxationRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    val activity = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Both view models are obtained with the activity as owner, so this composable shares their
    // instances with anything else in the same activity that asks for them the same way.
    val userDataViewModel: UserDataViewModel = viewModel(activity)
    val bannersViewModel: BannersViewModel = viewModel(activity)

    val mainUser by userDataViewModel.mainUser.collectAsState()
    val isDMSBannerVisible by bannersViewModel.showDMSBanner.collectAsState()
    val isIDBannerVisible by bannersViewModel.showIDBanner.collectAsState()
    val isTaxBannerVisible by bannersViewModel.showTaxBanner.collectAsState()

    var banners by remember {
        mutableStateOf(
            listOf<@Composable (Int) -> Unit>()
        )
    }

    val pagerState = rememberPagerState(pageCount = {
        banners.size
    })

    // Seeded once from the first collected flags. Afterwards it becomes true only when a rebuilt
    // list is non-empty, and false only on the single-banner close path.
    var isVisible by remember { mutableStateOf(isDMSBannerVisible || isIDBannerVisible || isTaxBannerVisible) }
    // Page to jump to after the next rebuild, so the pager stays on the same banner once the
    // closed one is removed from the list.
    var targetPage by remember { mutableStateOf<Int?>(null) }
    // Height of the tallest banner measured so far, applied to all banners
    var bannerHeight by remember { mutableStateOf(0.dp) }

    // Runs again on every new mainUser value and asks the view model to recompute the three flags;
    // a null user is skipped.
    DisposableEffect(mainUser) {
        mainUser?.let { bannersViewModel.updateBannerVisibility(it) }
        onDispose { }
    }

    // The lambda reads banners through the state delegate, so it sees the current list when
    // invoked rather than the list at remember time. The first argument is the page index the
    // banner was rendered at.
    val scrollOnClose: (Int, BannerType, Boolean) -> Unit = remember(scope, pagerState, bannersViewModel) {
        { it , type, readLater ->

            if (banners.size > 1) {
                scope.launch {
                    if (it < banners.size - 1) {
                        targetPage = it
                    }
                    // Worked example with [Tax, DMS, ID], closing DMS at index 1: 1 < 2 sets
                    // targetPage to 1, the pager animates to page 2 (ID), and hideBanner drops
                    // DMS. After the rebuild to [Tax, ID], scrollToPage(1) keeps ID on screen.
                    // Closing ID at index 2 leaves targetPage null and wraps to page 0 through the
                    // modulo.
                    pagerState.animateScrollToPage((it + 1) % banners.size)
                    bannersViewModel.hideBanner(type, readLater)
                }
            } else {
                isVisible = false
                scope.launch {
                    // Matches the 500 ms shrink animation, so the strip finishes collapsing before
                    // the view model removes the banner and empties the list.
                    delay(500)
                    bannersViewModel.hideBanner(type, readLater)
                }
            }
        }
    }

    // Keyed on bannerHeight as well, so when a taller banner is measured the list is rebuilt and
    // every banner receives the new minimum height.
    LaunchedEffect(isDMSBannerVisible, isIDBannerVisible, isTaxBannerVisible, bannerHeight) {
        banners = buildList<@Composable (Int) -> Unit> {

            if (isTaxBannerVisible) {
                add {
                    TaxationBanner(
                        onNavigateToTaxationRequest = remember(mainUser, userDataViewModel, navigateToTaxationRequest) {
                            {

                                // Makes the main user the active user before navigating, so the
                                // destination screen works on that patient; the DMS and
                                // identity-document callbacks below do the same.
                                mainUser?.let {
                                    userDataViewModel.setActiveUser(it.PatientId)
                                }
                                navigateToTaxationRequest()
                            }
                        },
                        onClose = remember(scrollOnClose, it) { { readLater ->
                                scrollOnClose(
                                    it,
                                    BannerType.Taxation,
                                    readLater
                                )
                            }
                        },
                        modifier = Modifier
                            .heightIn(min = bannerHeight)
                            .onSizeChanged { size ->
                                val heightDp = with(density) { size.height.toDp() }
                                // Only ever raises the shared height. For example, banners
                                // measuring 120dp and 150dp leave bannerHeight at 150dp, and both
                                // get heightIn(min = 150dp).
                                if (heightDp > bannerHeight) {
                                    bannerHeight = heightDp
                                }
                            }
                    )
                }
            }

            if (isDMSBannerVisible) {
                add {
                    DMSBanner(
                        onNavigateToEditDMS = remember(mainUser, userDataViewModel, navigateToEditDMS) {
                            {

                                mainUser?.let {
                                    userDataViewModel.setActiveUser(it.PatientId)
                                }
                                navigateToEditDMS()
                            }
                        },
                        onClose = remember(scrollOnClose, it) { { readLater -> scrollOnClose(it, BannerType.DMS, readLater) } },
                        modifier = Modifier
                            .heightIn(min = bannerHeight)
                            .onSizeChanged { size ->
                                val heightDp = with(density) { size.height.toDp() }
                                if (heightDp > bannerHeight) {
                                    bannerHeight = heightDp
                                }
                            }
                    )
                }
            }

            if (isIDBannerVisible) {
                add {
                    val finalModifier = Modifier.heightIn(min = bannerHeight)
                        .onSizeChanged { size ->
                            val heightDp = with(density) { size.height.toDp() }
                            if (heightDp > bannerHeight) {
                                bannerHeight = heightDp
                            }
                        }

                    IdentityDocumentBanner(
                        onNavigateToEditIdentityDoc = remember(mainUser, userDataViewModel, navigateToEditIdentityDoc) {
                            {
                                mainUser?.let {
                                    userDataViewModel.setActiveUser(it.PatientId)
                                }
                                navigateToEditIdentityDoc()
                            }
                        },
                        onClose = remember(scrollOnClose, it) { { readLater -> scrollOnClose(it, BannerType.IdentityDoc, readLater) } },
                        modifier = finalModifier,
                        true
                    )
                }
            }
        }.toImmutableList()


        // An empty list does not hide the strip here; hiding happens only through the
        // single-banner close path.
        if (banners.isNotEmpty()) {
            isVisible = true
        }

        // Runs after the list has been replaced, so the index applies to the shorter list. It is
        // cleared afterwards, so later rebuilds do not jump again.
        targetPage?.let {
            pagerState.scrollToPage(it)
            targetPage = null
        }
    }

    AnimatedVisibility(
        visible = isVisible,
        enter = expandVertically(animationSpec = tween(500)),
        exit = shrinkVertically(animationSpec = tween(500))
    ) {
        Box(Modifier.then(modifier)) {
            val pageHorizontalPadding = dimensionResource(R.dimen.page_horizontal_padding)

            // Setting beyondViewportPageCount to size − 1 composes every page, so each banner gets
            // measured and can raise bannerHeight even while off-screen. Each page lambda receives
            // its page index, and its close callback passes that index back to scrollOnClose.
            HorizontalPager(
                state = pagerState,
                contentPadding = PaddingValues(horizontal = pageHorizontalPadding),
                beyondViewportPageCount = (banners.size - 1).coerceAtLeast(0),
                pageSpacing = pageHorizontalPadding,
            ) { page ->
                banners[page].invoke(page)
            }

            // The page indicator is shown only when there is more than one banner to swipe
            // between.
            if (banners.size > 1) {
                val lightBackgroundColor = ColorUtils.lightenColor(colorResource(R.color.colorPrimary), 0.3f)
                PagerIndication(
                    state = pagerState,
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .align(Alignment.BottomCenter),
                    inactiveColor = colorResource(R.color.colorMainPageClientCardPagerBackground),
                    activeColor = lightBackgroundColor
                )
            }
        }
    }
}
