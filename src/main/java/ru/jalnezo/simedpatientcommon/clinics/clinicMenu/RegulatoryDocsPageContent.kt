/*
 * Renders a regulatory documents page for the default clinic: a header, a divider, then a
 * scrollable list of three document links. The links come from the clinic data that
 * ClinicRepository exposes as a flow. Collecting that flow as Compose state makes the page
 * recompose whenever a new clinic value is emitted.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun AnimatedContentScope.RegulatoryDocsPageContent(
    entry: NavBackStackEntry
) {
    // The cast throws if the current activity is null or is not a ComponentActivity, so this page
    // must be hosted in a ComponentActivity.
    val ctx = LocalActivity.current as ComponentActivity
    val clinicCardFlow =
        ClinicRepository.getInstance(ctx).defaultClinic
    // The state starts as null until the flow emits, so on the first composition each link below
    // gets a null value.
    val clinicCard: MedOrganizationData? by clinicCardFlow.collectAsState(null)
    
    ExitAppBackHandler()
    
    Column(modifier = Modifier) {
        PageHeader(stringResource(R.string.regulatory_docs))
        // The divider is placed below the header, offset by the default padding and given a 3 dp
        // shadow.
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = dimensionResource(R.dimen.default_padding))
                .shadow(elevation = 3.dp),
            thickness = 1.dp, color = colorResource(R.color.colorLine)
        )
        // Only this inner column scrolls, so the header and divider stay in place while the links
        // scroll beneath them with 15 dp spacing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pagePadding(15.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each safe call yields null while clinicCard is null; the links always appear in this
            // order: user agreement, privacy policy, clinic documents.
            DocLink(clinicCard?.userAgreementLink, stringResource(R.string.user_agreement_url_text))
            DocLink(clinicCard?.personPolicyLink, stringResource(R.string.user_privacy_policy_url_text))
            DocLink(clinicCard?.clinicDocumentsLink, stringResource(R.string.regulatory_docs_url_text))
        }
    }
}
