/*
 * Shows the identity document banner with its header, body and button text taken from string
 * resources. The closable flag picks between ClosableBanner and the plain Banner, and both receive
 * the same texts and navigation callback.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.Banner
import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun IdentityDocumentBanner(
    onNavigateToEditIdentityDoc: () -> Unit,
    onClose: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    closable: Boolean = false
) {
    // closable defaults to false, so callers get the plain Banner unless they ask otherwise.
    if (closable) {
        ClosableBanner(
            stringResource(R.string.identity_doc_banner_header),
            stringResource(R.string.identity_doc_banner_text),
            stringResource(R.string.identity_doc_banner_btn_text),
            onClose,
            onNavigateToEditIdentityDoc,
            modifier
        )
    } else {
        // In this branch onClose is always called with false, whatever Banner itself reports.
        Banner(
            stringResource(R.string.identity_doc_banner_header),
            stringResource(R.string.identity_doc_banner_text),
            stringResource(R.string.identity_doc_banner_btn_text),
            { onClose(false) },
            onNavigateToEditIdentityDoc,
            modifier
        )
    }
}
