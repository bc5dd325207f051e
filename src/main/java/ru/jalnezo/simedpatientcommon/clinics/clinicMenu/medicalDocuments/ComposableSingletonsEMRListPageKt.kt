/*
 * Defines two shared composable lambdas: a 32 dp search icon tinted with colorPrimary, and a year
 * section header that passes its YearHeaderData to CollapsibleLazyColumnYearSectionHeader.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnYearSectionHeader
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

internal object `ComposableSingletons$EMRListPageKt` {
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_search),
            null,
            Modifier.size(32.dp),
            colorResource(R.color.colorPrimary)
        )
    }

    /**
     * The RowScope receiver is what makes Modifier.weight usable here. The header's share of the
     * caller's leftover row width is 0.9 relative to any other weighted siblings.
     */
    internal val yearSectionHeader: @Composable RowScope.(YearHeaderData) -> Unit = {
        CollapsibleLazyColumnYearSectionHeader(it, Modifier.weight(0.9f))
    }
}
