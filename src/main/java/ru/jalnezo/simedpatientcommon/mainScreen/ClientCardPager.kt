/*
 * Shows a swipeable strip of client cards, one page per authorized user, kept in step with the
 * active user held by the activity-scoped UserDataViewModel. ClientCardPager filters the collected
 * users down to authorized ones and opens the pager on the active user's page. Two effects sync in
 * both directions: an external change of active user scrolls the pager, and a settled swipe sets
 * the active user. Each page loads its card info once per PatientId into a shared state map. It
 * passes that info and the barcode to ClientCard, which shows shimmer placeholders while the user
 * or the info is still null.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.NumberFormat
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BonusExpireInfo
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BonusExpireInfoFormat
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * Joins fixed-size chunks with the separator, and the last chunk may be shorter: "1234567890" with
 * 4 and " " gives "1234 5678 90". An empty string gives an empty result.
 */
private fun String.splitBy(groupSize: Int, separator: String): String {
    return this.chunked(groupSize).joinToString(separator)
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = colorResource(R.color.colorMainPageClientCardText),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = value,
            color = colorResource(R.color.colorMainPageClientCardText),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}


/**
 * Draws a fixed 175dp gradient card. A header row holds the name and avatar, and below it sit the
 * discount, the bonuses or, failing both, the barcode.
 */
@Composable
private fun ClientCard(
    model: UserDataModel?,
    response: GetClientCardInfoResponse?,
    modifier: Modifier = Modifier,
    onAvatarClick: () -> Unit,
    barcode: String?
) {
    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = Color.White
        ),
    ) {
        // One value sets the corner radius, the vertical padding and both spacers, so changing it
        // resizes all of them together.
        val paddingValue = 10f
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            ColorUtils.lightenColor(
                                colorResource(R.color.colorPrimary),
                                dimensionResource(R.dimen.main_screen_client_card_pager_lighten_color).value
                            ),
                            colorResource(R.color.colorPrimary)
                        )
                    ),
                    shape = RoundedCornerShape(paddingValue.dp)
                )
                .height(175.dp)
                .padding(
                    horizontal = 15.dp,
                    vertical = paddingValue.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // A null model means the user is not known yet, so a half-width shimmer bar takes
                // the name's place.
                if (model == null) {
                    Box(
                        modifier = Modifier
                            .height(22.dp)
                            .fillMaxWidth(.5f)
                            .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                            .shimmerEffect()
                    )
                } else {
                    // The weight lets a long name shrink and end in an ellipsis instead of pushing
                    // the avatar out of the row.
                    Text(
                        text = "${model.Name} ${model.Surname}",
                        modifier = Modifier.weight(.9f),
                        color = colorResource(R.color.colorMainPageClientCardText),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Spacer(modifier = Modifier.width(paddingValue.dp))

                UserAvatar(
                    model = model,
                    onClick = onAvatarClick
                )
            }

            Spacer(modifier = Modifier.height(paddingValue.dp))

            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start
            ) {
                // A null response means the card info has not arrived, so two shimmer bars fill
                // the space of the info rows.
                if (response == null) {
                    repeat(2) {
                        Box(
                            modifier = Modifier
                                .height(30.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                                .shimmerEffect()
                        )
                    }
                } else {
                    // Discount is shown only when positive. The value is formatted with the
                    // default locale's NumberFormat, so the decimal separator follows the device
                    // locale.
                    if (response.discount > 0) {
                        InfoRow(
                            label = "Моя скидка",
                            value = NumberFormat.getInstance().format(response.discount) + "%"
                        )
                    }

                    // The bonus row appears whenever bonuses are enabled, even at zero points; the
                    // expiry list is added only when it is non-empty.
                    if (response.useBonusPoints) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            InfoRow(
                                label = "Мои бонусы",
                                value = response.bonusPoints.toString()
                            )

                            if (!response.expireBonusPoints.isNullOrEmpty()) {
                                BonusExpireInfo(
                                    list = response.expireBonusPoints,
                                    format = BonusExpireInfoFormat.MainScreen,
                                    color = colorResource(R.color.colorMainPageClientCardText)
                                )
                            }
                        }
                    }

                    // Если нет скидки и нет ненулевых бонусов — выводим баркод
                    val noDiscount = response.discount <= 0.0
                    // The barcode is shown when the discount is not positive and bonuses are
                    // either disabled or zero. With discount 0, useBonusPoints true and
                    // bonusPoints 0, both flags are true, so the "0" bonus row and the barcode
                    // appear together.
                    val noBonuses = !response.useBonusPoints || response.bonusPoints == 0
                    if (noDiscount && noBonuses && barcode != null) {
                        Text(
                            text = barcode.splitBy(4, " "),
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.colorMainPageClientCardText),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ClientCardPager(
    navigateToClientCard: (user: UserDataModel) -> Unit,
    modifier: Modifier = Modifier
) {
    // The view models are scoped to the hosting activity, so other screens share the same
    // instances. The cast requires that host to be a ComponentActivity.
    val activity = (LocalActivity.current as ComponentActivity)
    // This scope is needed because the avatar callback runs outside composition and must launch
    // the animated scroll itself.
    val activityScope = rememberCoroutineScope();
    val userDataViewModel = viewModel<UserDataViewModel>(activity)
    val selectUserViewModel = viewModel<SelectUserViewModel>(activity)

    val users by userDataViewModel.users.collectAsState()
    val activeUser by userDataViewModel.activeUser.collectAsState()
    // Wrapping the filtered list in updated state lets the pageCount lambda and the long-lived
    // settledPage collector read the latest list rather than the one captured when they were
    // created.
    val authorizedUsers by rememberUpdatedState(users.filter { it.IsAuthorized })

    // Инициализация пейджера
    val initialPage = authorizedUsers
        .indexOfFirst { it.PatientId == activeUser?.PatientId }
        .takeIf { it >= 0 } ?: 0

    // initialPage is the active user's index among authorized users, or 0 if absent; with
    // authorized [A, B, C] and B active, the pager opens on page 1. It only applies when the state
    // is first created, while pageCount is re-read so the page count follows the list.
    val pagerState = rememberPagerState(
        pageCount = { authorizedUsers.size },
        initialPage = initialPage
    )

    // Синхронизация пейджера с текущим активным пользователем
    LaunchedEffect(activeUser) {
        // When the active user changes from elsewhere, the pager jumps there without animation. An
        // active user who is not authorized ends the effect and leaves the page as it is, and the
        // page check skips a redundant scroll.
        activeUser?.let { activeUser ->
            val pageIndex = authorizedUsers.indexOfFirst { it.PatientId == activeUser.PatientId }
                .takeIf { it >= 0 } ?: return@LaunchedEffect

            if (pagerState.currentPage != pageIndex) {
                pagerState.scrollToPage(pageIndex)
            }
        }
    }

    // Обновление активного пользователя при скролле
    LaunchedEffect(Unit) {
        // settledPage changes only once scrolling stops, and its first value is emitted at once,
        // so the starting page's user becomes active immediately. A page outside the list yields
        // null, which is passed on as the active user.
        snapshotFlow { pagerState.settledPage }
            .collect { page ->
                userDataViewModel.setActiveUser(
                    authorizedUsers.getOrNull(page)?.PatientId
                )
            }
    }

    // Кэш загруженных данных
    val cache = remember { mutableStateMapOf<Int, GetClientCardInfoResponse?>() }

    // The Box lets the page indicator overlay the bottom of the pager.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // Equal content padding and page spacing leave the neighbouring cards partly visible at
        // both sides.
        HorizontalPager(
            state = pagerState,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = dimensionResource(R.dimen.page_horizontal_padding)),
            pageSpacing = dimensionResource(R.dimen.page_horizontal_padding)
        ) { page ->
            val user = authorizedUsers[page]
            // The state is keyed by PatientId and seeded from the cache, so a page that leaves
            // composition and returns shows its earlier response without a new request.
            val data = remember(user.PatientId) { mutableStateOf(cache[user.PatientId]) }

            LaunchedEffect(user.PatientId) {
                // Loading happens only when nothing is held. A null response is stored as null, so
                // a later visit to that page requests it again.
                if (data.value == null) {
                    val response = userDataViewModel.getUserClientCardInfo(user.PatientId)
                    cache[user.PatientId] = response
                    data.value = response
                }
            }

            // The barcode is fetched on each recomposition of the page and not cached.
            val barcode = userDataViewModel.getUserBarcode(user.PatientId)

            // A tap anywhere on the card opens the full client card for that page's user.
            ClientCard(
                model = user,
                response = data.value,
                modifier = Modifier.clickable { navigateToClientCard(user) },
                onAvatarClick = {
                    selectUserViewModel.showSelectUser {
                        // The selector reports a PatientId. An id that is not among authorized
                        // users is ignored; otherwise the animated scroll settles on the new page,
                        // and the settledPage collector then makes that user active.
                        val userIndex =
                            authorizedUsers.indexOfFirst { u -> u.PatientId == it };

                        if (userIndex >= 0) {
                            activityScope.launch { pagerState.animateScrollToPage(userIndex) }
                        }
                    }
                },
                barcode = barcode
            )
        }

        // Отображение индикатора
        if (authorizedUsers.size > 1) {
            // The indicator is drawn only with more than one page, pinned to the bottom centre
            // just above the card's lower edge.
            PagerIndication(
                state = pagerState,
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .align(Alignment.BottomCenter),
                inactiveColor = colorResource(R.color.colorMainPageClientCardPagerBackground),
                activeColor = ColorUtils.lightenColor(
                    colorResource(R.color.colorPrimary), 0.3F
                )
            )
        }
    }
}
