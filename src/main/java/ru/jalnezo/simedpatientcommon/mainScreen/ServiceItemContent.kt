/*
 * Renders the service search result at a given index of items, with the current query, then a
 * one-dp divider in the line colour. Tapping the row navigates with the service's doctor and
 * service ids.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel

private class ServiceItemContent(
    private val items: List<ServiceSearchModel>,
    private val navigateToService: (Int, Int) -> Unit,
    private val query: State<String>
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val service = items[index]
        // Reading query.value during composition makes the row recompose when the query changes.
        ServiceSearchResult(
            service = service,
            query = query.value,
            onClick = { navigateToService(service.doctorId, service.serviceId) }
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.colorLine)
        )
    }
}
