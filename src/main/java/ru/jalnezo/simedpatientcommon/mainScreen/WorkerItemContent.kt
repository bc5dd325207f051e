/*
 * Renders the worker search result at a given index of items, with the current query, then a
 * one-dp divider in the line colour. Tapping the row calls navigateToWorker.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

private class WorkerItemContent(
    private val items: List<WorkerDataModel>,
    private val navigateToWorker: (doctorId: Int, workerId: Int) -> Unit,
    private val query: State<String>
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val worker = items[index]
        // The click handler passes 0 as the doctor id, along with the worker's id.
        WorkerSearchResult(
            worker = worker,
            query = query.value,
            onClick = { navigateToWorker(0, worker.workerId) }
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.colorLine)
        )
    }
}
