/*
 * Shows the signed-in user's identity document screen. A navigation extension and a graph
 * registration both lead to IdentityDocumentPage, which reads the user, document, IIAN, submit
 * status and error from an activity-scoped IdentityDocumentViewModel. The status decides the
 * layout: Success locks the form read-only until the edit icon is tapped, Sent disables the form
 * and shows a loading banner and overlay, and Error or InternalError show a message. Submitting
 * hands the data to the document model, then asks the shared UserDataViewModel to reload user data
 * and refresh the identity document banner.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme.colorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1
import kotlin.math.ceil

/**
 * Navigates to the type-safe IdentityDocumentRoute destination; navOptions is optional and
 * defaults to null.
 */
fun NavController.navigateToIdentityDocument(navOptions: NavOptions? = null) = navigate(IdentityDocumentRoute, navOptions)
fun NavGraphBuilder.IdentityDocumentScreen() =
    composable<IdentityDocumentRoute> {
        IdentityDocumentPage()
    }

@Composable
fun IdentityDocumentPage() {
    // The cast fails if the page is hosted outside a ComponentActivity. Scoping both view models
    // to the activity makes every screen that calls viewModel(activity) share these same
    // instances.
    val activity = LocalActivity.current as ComponentActivity
    val model: IdentityDocumentViewModel = viewModel(activity)
    val userDataViewModel: UserDataViewModel = viewModel(activity)

    val userData by model.currentUser.collectAsState()
    val userIdentityDoc by model.currentUserIdentityDoc.collectAsState()
    val userIIAN by model.currentUserIIAN.collectAsState()

    val status by model.currentUserIdentityDocStatus.collectAsState()
    val errorMessage by model.currentUserIdentityDocError.collectAsState()

    // Seeded from the status only at first composition. After that, remember keeps the value, so
    // it changes only through the effect below or the edit button.
    var readonly by remember { mutableStateOf(status == ActionStatus.Success) }
    val sent = status == ActionStatus.Sent
    val hasError = status == ActionStatus.Error || status == ActionStatus.InternalError
    var titleLinesHeight: Dp? by remember { mutableStateOf(null) }
    val density = LocalDensity.current

    // When the page leaves composition, the model's result listener is cleared by passing null.
    DisposableEffect(Unit) {
        onDispose {
            model.setIdentityDocumentResultListener(null)
        }
    }
    // Re-runs on every status change but only ever turns read-only on. Turning it off is left to
    // the edit button.
    LaunchedEffect(status) {
        if (status == ActionStatus.Success) {
            readonly = true
        }
    }

    // Nothing is drawn until the user has loaded. The effects above are declared before this
    // return, so they stay active while userData is null.
    if (userData == null) return

    Page {
        Header(titleLinesHeight) {
            TextH1(
                text = userData!!.FIO(),
                modifier = Modifier.weight(0.9f),
                onTextLayout = {
                    // when the title overflows, fit the header height to the whole text and the
                    // title's top padding
                    if (it.didOverflowHeight) {
                        // Rounds the measured text height up to whole pixels before converting to
                        // dp and adding the header's top padding. For example, a 61.4 px paragraph
                        // becomes 62 px, then dp at the current density.
                        titleLinesHeight = with(density) { ceil(it.multiParagraph.height).toDp() } +
                            PrimaryHeaderDefaultPaddings().calculateTopPadding()
                    }
                }
            )
            // The edit icon appears only in read-only mode. Tapping it re-enables the form, unless
            // a send is in progress.
            if (readonly) {
                IconButton(
                    onClick = { readonly = false },
                    modifier = Modifier.padding(top = 7.dp),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_edit),
                        contentDescription = null,
                        tint = colorScheme.primary
                    )
                }
            }
        }

        when {
            // The banner column appears only for Sent or an error status; any other status gets a
            // plain spacer instead. The two AnimatedVisibility blocks inside animate each part in
            // and out.
            sent || hasError -> Column(
                modifier = Modifier.padding(vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                AnimatedVisibility(visible = sent) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LoadingIndicator(
                            modifier = Modifier
                                .width(40.dp)
                                .padding(bottom = 7.dp)
                        )
                        PrimaryText(stringResource(R.string.identity_document_sent))
                    }
                }
                AnimatedVisibility(visible = hasError) {
                    // For Error, the text is the generic identity-document error string, a
                    // newline, then the model's message. For InternalError it is only the message.
                    // In both cases the unknown-error string is used when the message is null.
                    PrimaryTextError(
                        text = (if (status == ActionStatus.Error) stringResource(R.string.identity_document_error) + "\n" else "") +
                                (errorMessage ?: stringResource(R.string.unknown_error)),
                        align = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Divider()
            }
            else -> Spacer(Modifier.height(dimensionResource(R.dimen.default_padding)))
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.padding(bottom = 10.dp)
        ) {
            IdentityDocumentForm(
                type = if (userData!!.age >= model.legalAge) {
                    IdentityDocumentType.PassportRF
                } else {
                    IdentityDocumentType.BirthCertificate
                },
                document = userIdentityDoc,
                initialSnils = userIIAN,
                enabled = !sent && !readonly,
                onSubmit = remember(model, userDataViewModel) {
                    { doc, iian ->
                        model.setIdentityDocument(doc, iian)

                        // These run straight after setIdentityDocument in the same callback,
                        // without waiting for its status. The remember keys keep the lambda
                        // instance stable while both models stay the same.
                        userDataViewModel.reloadUserData()
                        userDataViewModel.updateIdentityDocBanner()
                    }
                },
            )
            // Drawn after the form inside the same Box, so it lies on top of the form while the
            // status is Sent. The form itself is also disabled in that state.
            if (sent) {
                // translucent overlay with a loading indicator while the document is being sent
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.5f)),
                    verticalArrangement = Arrangement.Center
                ) {
                    LoadingIndicator(
                        modifier = Modifier
                            .width(40.dp)
                            .padding(bottom = 64.dp)
                            .align(Alignment.CenterHorizontally)
                    )
                }
            }
        }
    }
}
