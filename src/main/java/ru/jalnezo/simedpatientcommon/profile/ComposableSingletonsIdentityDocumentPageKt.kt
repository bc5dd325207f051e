/*
 * Defines shared composable lambdas for the identity document screen. One is a navigation
 * destination body that shows IdentityDocumentPage, one is an edit icon, and one is a centered
 * text. Each is created once and passed wherever a slot expects that lambda type.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.R

/**
 * The AnimatedContentScope receiver and the NavBackStackEntry parameter match a destination
 * content signature, and both are ignored.
 */
val identityDocumentPageContent: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    IdentityDocumentPage()
}

/**
 * A null contentDescription marks the icon as decorative, and the tint comes from the primary
 * color resource.
 */
val identityDocumentEditIcon: @Composable () -> Unit = {
    Icon(
        modifier = Modifier.size(32.dp),
        painter = painterResource(id = R.drawable.ic_edit),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
}

/**
 * fillMaxWidth makes centered alignment visible, because a wrap-content Text has no spare width to
 * center within.
 */
val identityDocumentSentText: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.identity_document_sent),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}
