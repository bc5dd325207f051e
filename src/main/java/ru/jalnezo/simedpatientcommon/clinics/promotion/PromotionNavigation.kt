/*
 * Adds the promotion screen to a Compose navigation graph and provides a call that navigates to
 * it. The screen reads the selected promotion from an activity-scoped view model and shows a
 * single-page or multi-page view depending on its content type. Either view's record action opens
 * user selection. After a user is chosen, the promotion is reported and a reception record is
 * started, and then the record page opens on the UI thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

fun NavController.navigateToPromotionView() = this.navigate(PromotionRoute)

fun NavGraphBuilder.PromotionScreen(navigateBack: () -> Unit,navigateToRecordPage : () -> Unit) {
    composable<PromotionRoute> {
        val mainActivity = LocalActivity.current as ComponentActivity
        // The view models are scoped to the activity, so their state is shared with other
        // destinations that use the same activity.
        val viewModel = viewModel<PromotionViewModel>(mainActivity)
        val receptionRecordViewModel = viewModel<ReceptionRecordViewModel>(mainActivity)
        val selectUserViewModel = viewModel<SelectUserViewModel>(mainActivity)
        val selectedPromotionState = viewModel.selectedPromotion.collectAsState()
        val selectedPromotion = selectedPromotionState.value

        // Starts the record for the promotion once a user has been selected
        val afterSelectUserFragment = remember(selectedPromotion) {
            // The state is read when the callback runs rather than when it is built, and nothing
            // happens if no promotion is selected at that moment.
            NextFragment { _ ->
                selectedPromotionState.value?.let { promotion ->
                    viewModel.onRecordFromPromotion(promotion.id)
                    // The record object id is converted to Int, and a null id is passed on as
                    // null.
                    receptionRecordViewModel.startRecord(
                        mainActivity, promotion.recordObjectType, promotion.recordObjectId?.toInt(),
                        sourceType = RecordSourceType.Promotion, sourceId = promotion.id
                    ) {
                        // Navigation is posted to the UI thread because the completion callback is
                        // not guaranteed to run on the main thread.
                        mainActivity.runOnUiThread {
                            navigateToRecordPage()
                        }
                    }
                }
            }
        }

        // Nothing is drawn while no promotion is selected, and content types other than these two
        // also draw nothing.
        selectedPromotion?.let {
            when(it.contentType) {
                PromotionContentType.SimpleMessage -> {
                    // The clicked promotion is ignored, and the flow uses the selected promotion
                    // held in state.
                    val onClick = remember(selectUserViewModel,afterSelectUserFragment) {
                        { _: Promotion ->
                            selectUserViewModel.showSelectUser(nextFragment = afterSelectUserFragment)
                        }
                    }
                    PromotionSinglePage(
                        it,navigateBack,onClick
                    )
                }
                PromotionContentType.MultipageMessage -> {
                    val onClick = remember(selectUserViewModel,afterSelectUserFragment) {
                        { _: Promotion ->
                            selectUserViewModel.showSelectUser(nextFragment = afterSelectUserFragment)
                        }
                    }
                    PromotionMultiPage(
                        it,onClose = navigateBack,onRecord = onClick
                    )
                }
                else -> {
                }
            }
        }
    }
}
