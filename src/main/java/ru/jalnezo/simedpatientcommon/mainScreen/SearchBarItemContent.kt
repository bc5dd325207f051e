/*
 * Renders one row of a doctor search list. It takes the doctor at the given index and passes it,
 * with the current query text and a click callback, to DoctorSearchResult, then draws a 1 dp
 * divider below it.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

class SearchBarItemContent(
    private val items: List<DoctorModel>,
    private val navigateToDoctorServices: (DoctorModel) -> Unit,
    private val queryDelegate: State<String>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val item = items[index]
        // Reading the State through a delegate makes the row recompose when the query changes.
        val query by queryDelegate
        // Keyed on the callback and the item, so recompositions reuse the same lambda until one of
        // them changes.
        val callback = remember(navigateToDoctorServices, item) { { navigateToDoctorServices(item) } }

        DoctorSearchResult(item, query, callback)
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.colorLine)
        )
    }
}
