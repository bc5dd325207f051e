/*
 * Draws one row of a lazy list of workers: invoke takes the worker at the given index and draws a
 * divider above a WorkerItem. The WorkerItem gets the branch, the doctor id, a selected flag,
 * padding, a click handler and an info button. Rows share state through the holders passed to the
 * constructor. A click writes the clicked worker's id into selectedWorkerId, and the next
 * recomposition recomputes isSelected from it. The info button writes the row's worker into
 * showWorkerInfoFor. When shouldExecute declines, the row skips to its group end and keeps its
 * previous output.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerItem
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

/**
 * Holds the worker list and the shared state holders that each row reads and writes. Every index
 * passed to invoke must lie inside items.
 */
class WorkerSelectionPageItemContent(
    private val items: List<WorkerDataModel>,
    private val defaultBranchId: Int,
    private val api: ApiService,
    private val selectedServicesIds: List<String>,
    private val selectedBranch: MutableState<BranchReceptionRecordModel?>,
    private val doctorId: State<Int>,
    private val selectedWorkerId: MutableIntState,
    private val showWorkerInfoFor: MutableState<WorkerDataModel?>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ): Unit {
        // dirty starts from the caller's flags. When the caller left the scope bits unset, the
        // composer is asked whether scope changed, and 4 or 2 is ORed in.
        var dirty = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The index is handled the same way: 32 is ORed in if the composer reports a change,
        // otherwise 16.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Only this branch draws anything. The else branch calls skipToGroupEnd, so the row's
        // earlier output stays in place.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // items.get throws IndexOutOfBoundsException for an index outside the list.
            val item: WorkerDataModel = items.get(index)
            // The group opened here must be closed by endReplaceGroup on the same pass, or the
            // composer's group structure is left unbalanced.
            composer.startReplaceGroup(-81568418)
            sourceInformation(composer, "C*276@11506L36,274@11413L151,287@12090L50,288@12176L50,284@11878L48,292@12387L43" + "5,278@11585L1259:WorkerSelectionPage.kt#g6xo2s")
            HorizontalDivider(
                null,
                1.dp,
                colorResource(R.color.colorDisabled, composer, 0),
                composer,
                48,
                1
            )
            // Falls back when no branch is chosen. With selectedBranch null and defaultBranchId 5,
            // branchId is 5; with a selected branch of id 7, it is 7.
            val branchId: Int = selectedBranch.value?.id ?: defaultBranchId
            val currentDoctorId: Int = doctorId.value
            // A row is selected when its workerId equals the stored id. If the stored id is 12,
            // only rows whose worker id is 12 are marked.
            val isSelected: Boolean = selectedWorkerId.intValue == item.workerId
            // The end padding is the page padding minus 10.dp. If the dimension were 16.dp, the
            // end would get 6.dp.
            val contentPadding: PaddingValues = PaddingValues(
                start = dimensionResource(R.dimen.page_horizontal_padding, composer, 0),
                end = dimensionResource(R.dimen.page_horizontal_padding, composer, 0) - 10.dp,
                top = 10.dp,
                bottom = 12.dp
            )
            // Click handler is created once and kept across recompositions
            sourceInformationMarkerStart(composer, 413024254, "CC(remember):WorkerSelectionPage.kt#9igjgp")
            // Composer.Empty means nothing is stored at this slot yet, so the lambda is built once
            // and reused on later passes.
            var rememberedOnClick = composer.rememberedValue()
            if (rememberedOnClick === Composer.Empty) {
                // Uses the worker that WorkerItem passes in, not the row's own item, and stores
                // that worker's id.
                rememberedOnClick = { worker: WorkerDataModel ->
                    selectedWorkerId.intValue = worker.workerId
                }
                composer.updateRememberedValue(rememberedOnClick)
            }
            val onClick = rememberedOnClick as Function1<WorkerDataModel, Unit>
            sourceInformationMarkerEnd(composer)
            // Wraps the info button as a composable slot for WorkerItem, identified by the given
            // key.
            val actionButton = rememberComposableLambda(
                622638197,
                true,
                object : Function2<Composer, Int, Unit> {
                    override fun invoke(composer: Composer, changed: Int): Unit {
                        sourceInformation(composer, "C293@12438L26,293@12417L379:WorkerSelectionPage.kt#g6xo2s")
                        // Like the outer body, this runs only when shouldExecute allows it;
                        // otherwise it skips to its group end.
                        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    622638197,
                                    changed,
                                    -1,
                                    "ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorkerSelectionPage.kt:293)"
                                )
                            }
                            // Recreated whenever the shown worker instance changes
                            sourceInformationMarkerStart(composer, 1354854831, "CC(remember):WorkerSelectionPage.kt#9igjgp")
                            // changedInstance compares by reference. A new WorkerDataModel object,
                            // even one equal in content, therefore rebuilds the handler.
                            val itemChanged = composer.changedInstance(item)
                            var rememberedShowInfo = composer.rememberedValue()
                            if (itemChanged || rememberedShowInfo === Composer.Empty) {
                                // Puts this row's item into showWorkerInfoFor so that whatever
                                // observes that holder can show this worker's details.
                                rememberedShowInfo = {
                                    showWorkerInfoFor.value = item
                                }
                                composer.updateRememberedValue(rememberedShowInfo)
                            }
                            val onShowInfo = rememberedShowInfo as Function0<Unit>
                            sourceInformationMarkerEnd(composer)
                            // onShowInfo runs when the button is clicked. The icon comes from a
                            // shared singleton composable lambda.
                            IconButton(
                                onShowInfo,
                                null,
                                false,
                                null,
                                null,
                                `ComposableSingletons$WorkerSelectionPageKt`.`lambda$-2136030766`,
                                composer,
                                196608,
                                30
                            )
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        } else {
                            composer.skipToGroupEnd()
                        }
                    }
                },
                composer,
                54
            ) as Function2<Composer, Int, Unit>
            // WorkerItem receives the derived values and both handlers: onClick only changes the
            // selection, and actionButton only opens the info.
            WorkerItem(
                item,
                branchId,
                currentDoctorId,
                api,
                selectedServicesIds,
                isSelected,
                contentPadding,
                null,
                onClick,
                actionButton,
                composer,
                905969664,
                128
            )
            // Closes the group opened by startReplaceGroup. The trace is ended only when tracing
            // is in progress.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
