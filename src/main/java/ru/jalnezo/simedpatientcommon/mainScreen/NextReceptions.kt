/*
 * Shows the upcoming receptions of the active user in an elevated card on the main screen. Both
 * view models are scoped to the activity. Results are cached in a map keyed by PatientId, so
 * switching back to a user who has already loaded does not fetch again. NextReceptions fills that
 * map and passes the active user's entry to ReceptionsPager. ReceptionsPager shows an error, a
 * shimmer skeleton, an empty message or a swipeable pager of records.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.isActive

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Splits on single spaces and puts the second part on its own line. For example, "12.03 10:30"
 * becomes "12.03\nв 10:30". Input with no space or with more than one space comes back unchanged.
 */
private fun String.toReceptionDate(): String {
	val list = this.split(' ')
	return if (list.size == 2) list.joinToString("\nв ") else this
}

/**
 * Shimmer placeholder laid out like one pager row: two bars standing in for the name and branch
 * lines, and a block on the right standing in for the date.
 */
@Composable
private fun NextReceptionsSkeleton(modifier: Modifier = Modifier) {
	Row(
		modifier = modifier
			.height(80.dp)
			.padding(horizontal = 15.dp, vertical = 10.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Column {
			Box(
				Modifier
					.height(24.dp)
					.fillMaxWidth(0.7f)
					.clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
					.shimmerEffect()
			)
			Spacer(Modifier.height(5.dp))
			Box(
				Modifier
					.height(24.dp)
					.fillMaxWidth(0.7f)
					.clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
					.shimmerEffect()
			)
		}
		Spacer(Modifier.width(15.dp))
		// This is the only weighted child of the Row, so it takes whatever width is left after the
		// bar column and the spacer.
		Box(
			Modifier
				.fillMaxHeight()
				.weight(0.3f)
				.clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
				.shimmerEffect()
		)
	}
}

/**
 * Chooses exactly one view for a user's state. The parent holds the data; this only renders it and
 * reports taps.
 */
@Composable
private fun ReceptionsPager(
	list: List<ReceptionRecord>,
	error: String?,
	isLoading: Boolean,
	onShowReceptionRecord: (ReceptionRecord) -> Unit,
) {
	// The page count is read from the list through a lambda, so the pager follows the current
	// list's size.
	val pagerState = rememberPagerState(pageCount = { list.size })
	Box(
		modifier = Modifier.heightIn(min = 85.dp),
		contentAlignment = Alignment.Center
	) {
		// Branch order sets the priority: an error wins over loading, and loading wins over an
		// empty or filled list.
		when {
			error != null -> {
				Text(
					text = error,
					modifier = Modifier
						.fillMaxWidth()
						.wrapContentHeight(),
					color = colorResource(R.color.colorWarning),
					textAlign = TextAlign.Center
				)
			}
			isLoading -> {
				NextReceptionsSkeleton()
			}
			list.isEmpty() -> {
				Text(
					text = "Нет предстоящих посещений",
					modifier = Modifier
						.fillMaxWidth()
						.wrapContentHeight(),
					color = colorResource(R.color.placeholderText),
					textAlign = TextAlign.Center
				)
			}
			else -> {
				HorizontalPager(
					pagerState,
					contentPadding = PaddingValues(0.dp)
				) { page ->
					val record = list[page]
					// The whole row is the tap target and passes this page's record to the caller.
					Row(
						modifier = Modifier
							.clickable { onShowReceptionRecord(record) }
							.padding(horizontal = 15.dp, vertical = 21.dp),
						verticalAlignment = Alignment.CenterVertically
					) {
						// This is the only weighted child, so the date keeps its width and long
						// names are cut with an ellipsis instead.
						Column(Modifier.weight(0.9f)) {
							Text(
								text = "${record.doctorName} ${record.workerFIO}",
								fontSize = 16.sp,
								overflow = TextOverflow.Ellipsis,
								maxLines = 1,
							)
							Spacer(Modifier.height(5.dp))
							Text(
								text = record.branchName,
								fontSize = 14.sp,
								overflow = TextOverflow.Ellipsis,
								maxLines = 1,
							)
						}
						Spacer(Modifier.width(10.dp))
						Text(
							text = record.getDateString().toReceptionDate(),
							color = colorResource(R.color.colorPrimary),
							fontSize = 18.sp,
							fontWeight = FontWeight.Bold,
							textAlign = TextAlign.Center
						)
					}
				}
				// Overlaid at the bottom of the same Box, on top of the pager content.
				PagerIndication(
					pagerState,
					modifier = Modifier
						.padding(bottom = 4.dp)
						.align(Alignment.BottomCenter)
				)
			}
		}
	}
}

/**
 * Public entry point. It wires the user list and active user to the per-user reception cache, then
 * draws the card.
 */
@Composable
fun NextReceptions(
	onShowReceptionRecord: (ReceptionRecord) -> Unit,
	modifier: Modifier = Modifier
) {
	// Scoping to the activity gives the same view model instances that other screens in this
	// activity use.
	val viewModelOwner= LocalActivity.current as ComponentActivity
	val userDataVM = viewModel<UserDataViewModel>(viewModelStoreOwner = viewModelOwner)
	val vm = viewModel<ReceptionRecordsViewModel>(viewModelStoreOwner = viewModelOwner)
	val users by userDataVM.users.collectAsState()
	val activeUser by userDataVM.activeUser.collectAsState()
	// Survives recomposition only. Writes to this state map recompose the Crossfade that reads the
	// active user's entry.
	val userReceptions = remember { mutableStateMapOf<Int, UserState>() }
	// Adds an entry only for patients not yet present, so results already loaded are not reset
	// when the user list changes.
	DisposableEffect(users) {
		users.forEach { user ->
			if (!userReceptions.containsKey(user.PatientId))
				userReceptions[user.PatientId] = UserState()
		}
		onDispose { }
	}
	// Restarts whenever the active user changes, cancelling any load still running for the
	// previous one.
	LaunchedEffect(activeUser) {
		activeUser?.let { user ->
			// Load only when there is no state yet or it is still loading
			if (userReceptions[user.PatientId]?.isLoading != false) {
				// A null result is treated as a failed load.
				val records = vm.getUpcomingReceptions(user)
				// If the effect was cancelled meanwhile, nothing is written. The entry stays in
				// its loading state, so the condition above allows a new load next time.
				if (isActive) {
					// Both outcomes set isLoading to false, which stops repeat fetches for this
					// patient. A failure stores an empty list plus a message, so the pager shows
					// the error branch.
					userReceptions[user.PatientId] = if (records == null) UserState(
						emptyList(),
						"Не удалось загрузить посещения. Попробуйте обновить страницу.",
						false
					)
					else UserState(records, null, false)
				}
			}
		}
	}
	// animateContentSize smooths the height change between the skeleton, a message and the pager.
	ElevatedCard(
		modifier = modifier
			.fillMaxWidth()
			.animateContentSize(),
		shape = RoundedCornerShape(10.dp),
		colors = CardDefaults.elevatedCardColors(containerColor = colorResource(R.color.colorWhite)),
	) {
		Column(horizontalAlignment = Alignment.CenterHorizontally) {
			Text(
				text = "Предстоящие посещения",
				modifier = Modifier.padding(vertical = 5.dp),
				color = colorResource(R.color.colorBlackText),
				fontSize = 20.sp,
				fontWeight = FontWeight.Bold
			)
			HorizontalDivider(
				thickness = 1.dp,
				color = colorResource(R.color.colorBorder)
			)
			// A missing active user falls back to key 0. When the map has no entry for the key,
			// the result is null and the skeleton below is shown.
			Crossfade(targetState = userReceptions[activeUser?.PatientId ?: 0], label = "") { state ->
				if (state == null) {
					// Uses the same 85.dp minimum height as ReceptionsPager, so the card does not
					// jump when the state arrives.
					Column(
						modifier = Modifier.heightIn(min = 85.dp),
						verticalArrangement = Arrangement.Center
					) {
						NextReceptionsSkeleton()
					}
				} else {
					ReceptionsPager(list = state.records, error = state.error, isLoading = state.isLoading, onShowReceptionRecord = onShowReceptionRecord)
				}
			}
		}
	}
}
