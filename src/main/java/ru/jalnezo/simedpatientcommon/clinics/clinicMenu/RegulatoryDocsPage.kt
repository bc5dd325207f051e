package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.StableText
import ru.jalnezo.simedpatientcommon.utils.AppConfigManager
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * The caller's navOptions decide back-stack behaviour such as popUpTo or singleTop.
 */
fun NavController.navigateToRegulatoryDocs(navOptions: NavOptions) {
    navigate(RegulatoryDocsRoute, navOptions)
}

@Composable
internal fun DocLink(link: String?, text: String) {
    val activity = LocalActivity.current as ComponentActivity
    // A null or blank URL renders nothing, so an unconfigured document simply drops out of the
    // list.
    if (link.isNullOrBlank()) return

    Row(
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_file_text),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )

        // The click lambda is remembered against activity and link, so a new lambda is built only
        // when either of them changes.
        ClickableText(
            text = text,
            onClick = remember(activity, link) { { IntentUtils.openLink(activity, link) } },
        )
    }
}

fun NavGraphBuilder.RegulatoryDocsScreen() {
    // Matches the RegulatoryDocsRoute object passed to navigate in navigateToRegulatoryDocs.
    composable<RegulatoryDocsRoute> {
        val activity = LocalActivity.current as ComponentActivity
        val context = LocalContext.current as Context
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
        ) {
            // The three rows keep this fixed order, each title paired with its own config lookup.
            DocLink(AppConfigManager.privacyPolicyLink(context), "Политика конфиденциальности")
            DocLink(AppConfigManager.dpaLink(context), "Соглашение об обработке персональных данных")
            DocLink(AppConfigManager.termsLink(context), "Пользовательское соглашение")

            Spacer(modifier = Modifier.weight(1f))

            StableText(
                text = AppConfigManager.copyright(activity),
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.colorTextTitle),
                size = 14,
                height = 18,
                textAlign = TextAlign.Center
            )
        }
    }
}
