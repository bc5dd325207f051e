/*
 * Builds a vertically scrolling home screen that stacks banners, optional promotions, a search
 * bar, booking buttons, client cards, upcoming receptions, shortcut buttons and a branch pager in
 * one column. Every navigation is handed back to the caller through the function's callback
 * parameters. The screen itself holds only the currently selected reception record and the last
 * scroll offset. The user-data and reception-record view models are fetched with the activity as
 * owner, so values written to them here stay on the activity's instances rather than this
 * composable's.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Nearly every parameter is forwarded to a child composable or called from a click handler:
 * showPromotions only decides whether PromotionsList is composed, and initialPage goes unchanged
 * to BranchPager.
 */
@Composable
fun MainPage(
    navigateTo: (TopLevelDestination) -> Unit,
    navigateToRecord: () -> Unit,
    navigateToMap: (Int) -> Unit,
    navigateToDoctorServices: (DoctorModel) -> Unit,
    navigateToService: (doctorId: Int, serviceGuid: Int) -> Unit,
    navigateToWorker: (workerGuid: Int, branchGuid: Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    showPromotions: Boolean,
    onShowPromotion: (Promotion) -> Unit,
    initialPage: Int?
) {
    // The cast fails at runtime if there is no current activity or it is not a ComponentActivity;
    // the activity is then used as the owner of both view models.
    val activity = (LocalActivity.current as ComponentActivity)
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val userDataViewModel = viewModel<UserDataViewModel>(activity)

    val recViewModel = viewModel<ReceptionRecordsViewModel>(activity)
    // Kept with remember rather than rememberSaveable, so an open bottom sheet is not restored
    // after the activity is recreated.
    val selectedRecord = remember { mutableStateOf<ReceptionRecord?>(null) }
    // While a record is selected, the sheet is composed; dismissing clears the selection. Choosing
    // to open the record first passes its internetEntryGUID to the activity-scoped view model,
    // then navigates to the receptions destination.
    selectedRecord.value?.let {
        ReceptionRecordBottomSheet(record = it,
            onDismiss = { selectedRecord.value = null },
            onNavigateToRecord = { item ->
                recViewModel.setInitialItemId(item.internetEntryGUID, true)
                navigateTo(TopLevelDestination.RECEPTIONS)
            })
    }

    // Saved across recreation, unlike scrollState, which starts again at 0, so this value is what
    // carries the position back.
    var lastScrollValue by rememberSaveable {mutableIntStateOf(0)}
    val scrollState = rememberScrollState(0)
    // Restore the saved scroll position, then keep tracking it
    LaunchedEffect(Unit) {
        // Restores only a positive offset that differs from the current one: with 600 saved and a
        // fresh state at 0, it waits 25 ms and then animates to 600; with 0 saved, nothing
        // happens.
        if (lastScrollValue > 0 && lastScrollValue != scrollState.value) {
            delay(25)
            scrollState.animateScrollTo(lastScrollValue)
        }
        // collect suspends for as long as the effect runs, so the restore step must come before it
        // or would never be reached.
        snapshotFlow { scrollState.value }.collect {
            lastScrollValue = it
        }
    }
    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(scrollState)
        .background(colorResource(id = R.color.colorMainPageBackground))
        .padding(vertical = 15.dp)
    ) {
        val modifier = Modifier.padding(bottom = 15.dp)
        BannersPager(
            navigateToEditDMS,
            navigateToEditIdentityDoc,
            { navigateTo(TopLevelDestination.TAXATION) },
            modifier
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (showPromotions) {
                PromotionsList(onShowPromotion)
            }
            // The trailing lambda gets a request flag and a y value; when requested, the column
            // scrolls by y minus 75 dp over 1000 ms. For example, y = 500 px at density 2 scrolls
            // by 500 − 150 = 350 px. The scroll is relative to the current position and stops at
            // the content bounds.
            SearchBar(navigateToDoctorServices, navigateToService, navigateToWorker) { request, y ->
                if (request) scope.launch {
                        scrollState.animateScrollBy(y - with(density) { 75.dp.toPx() }, tween(1000))
                }
            }
            Text(
                text = "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f",
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            ServiceRecordButtons(
                navigateToRecord,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimensionResource(id = R.dimen.page_horizontal_padding))
            )
            // Stores the chosen patient's id as the active user in the activity-scoped view model,
            // then opens the barcode destination.
            val activeUser = { userData: UserDataModel ->
                userDataViewModel.setActiveUser(userData.PatientId)
                navigateTo(TopLevelDestination.BARCODE)
            }
            ClientCardPager(activeUser)
            // Tapping a reception sets selectedRecord, which brings up the bottom sheet above on
            // the next recomposition.
            NextReceptions(
                { selectedRecord.value = it },
                Modifier.padding(horizontal = dimensionResource(id = R.dimen.page_horizontal_padding))
            )
            Row(
                modifier = Modifier.padding(horizontal = dimensionResource(id = R.dimen.page_horizontal_padding))
            ) {
                // Both buttons take weight 1f, so they split the row's width equally around the 15
                // dp spacer.
                PrimaryButton(
                    stringResource(id = R.string.nav_workers), modifier = Modifier.weight(1f),
                    iconRes = TopLevelDestination.WORKERS.iconId,
                    onClick = { navigateTo(TopLevelDestination.WORKERS) }
                )
                Spacer(modifier = Modifier.width(15.dp))
                PrimaryButton(
                    stringResource(id = R.string.nav_services), modifier = Modifier.weight(1f),
                    iconRes = TopLevelDestination.SERVICES.iconId,
                    onClick = { navigateTo(TopLevelDestination.SERVICES) }
                )
            }
            BranchPager(navigateToMap, initialPage)
            // Adds 90 dp of empty space after the branch pager inside the scrolling column.
            Spacer(modifier = Modifier.height(90.dp))
        }
    }
}
