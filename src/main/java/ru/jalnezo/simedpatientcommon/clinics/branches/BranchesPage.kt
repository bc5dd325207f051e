/*
 * Builds a scrolling clinic page: optional promotions at the top, then a DMS banner, then a record
 * button, then the branches of the first clinic. Clinic data and the loading flag come from the
 * shared ClinicRepository instance, and the main user drives whether the banner is shown. All
 * navigation goes back to the caller through the lambda parameters, so the page itself holds no
 * navigation state.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

@Composable
fun BranchesPage(
    showPromotions: Boolean = true,
    onShowPromotion: () -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateToBranch: (BranchDataModel) -> Unit,
    navigateToRecord: () -> Unit
) {
    // The host must be a ComponentActivity, because the cast throws otherwise; the same object is
    // then reused as the Context.
    val activity = LocalActivity.current as ComponentActivity
    val context = activity as Context

    // View models are scoped to the activity so they are shared between screens
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val selectUserViewModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)
    val promotionViewModel: PromotionViewModel = viewModel(viewModelStoreOwner = activity)
    val bannersViewModel: BannersViewModel = viewModel(viewModelStoreOwner = activity)

    // Both flows come from the same repository instance, and collectAsState recomposes the page
    // whenever either value changes.
    val clinics by ClinicRepository.getInstance(context).clinics.collectAsState()
    val isLoading by ClinicRepository.getInstance(context).isLoading.collectAsState()
    val mainUser by userDataViewModel.mainUser.collectAsState()
    val showDMSBanner by bannersViewModel.showDMSBanner.collectAsState()

    // remember keeps this result for as long as the page stays in composition, so a later change
    // to the setting is only seen after the page is recreated.
    val useMainScreen = remember { DataPathDefault.useMainScreen(context) }

    if (!useMainScreen) {
        // Keyed on mainUser, the effect restarts each time the user changes; while the user is
        // null, banner visibility is left as it is.
        LaunchedEffect(mainUser) {
            mainUser?.let { user ->
                bannersViewModel.updateBannerVisibility(user)
            }
        }
    }

    Column(
        modifier = Modifier
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showPromotions) {
            Spacer(modifier = Modifier.height(10.dp))
            PromotionsList(
                onPromotionSelected = { onShowPromotion() }
            )
        }

        // Both conditions are required, so in main-screen mode the banner stays hidden even if the
        // view model reports it as visible.
        AnimatedVisibility(visible = showDMSBanner && !useMainScreen) {
            Column(
                modifier = Modifier.padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DMSBanner(
                    onNavigateToEditDMS = {
                        mainUser?.let {
                            // The current user is set before navigating so the edit screen opens
                            // for the main patient; if mainUser is null, tapping the banner does
                            // nothing.
                            userDataViewModel.setCurrentUser(it.PatientId)
                            navigateToEditDMS()
                        }
                    },
                    onClose = { bannersViewModel.hideBanner(BannerType.DMS, it) }
                )
            }
        }

        DoRecordButton {
            // Clears any chosen promotion so the record flow starts without one; navigateToRecord
            // runs only from the user selection callback.
            promotionViewModel.setSelectedPromotion(null)
            selectUserViewModel.showSelectUser { navigateToRecord() }
        }

        // While the repository is loading, the indicator takes the place of the branch list.
        if (isLoading) {
            FullScreenLoadingIndicator()
        } else {
            // Only the first clinic's branches are shown; a missing clinic or null branches
            // renders nothing, and every item, including the first, gets a divider above it.
            clinics.firstOrNull()?.branches?.forEach { branch ->
                HorizontalDivider(thickness = Dp.Hairline, color = colorResource(id = R.color.colorLine))
                BranchListItem(branch, navigateToBranch)
            }
        }
    }
}
