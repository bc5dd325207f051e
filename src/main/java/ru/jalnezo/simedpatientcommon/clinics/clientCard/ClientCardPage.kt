/*
 * Shows the active user's client card page: a caller-supplied card view, a barcode image of the
 * user's barcode value, and discount and bonus details loaded for that user. The page reads the
 * active user from a shared view model and recomputes the barcode whenever that user changes. A
 * launched effect then fetches the card info into local state. A loading flag in the same state
 * picks between a spinner, the fetched details and an error message.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.Code128

@Composable
@Suppress("FunctionNaming")
fun ClientCardPage(cardView: @Composable (UserDataModel?) -> Unit) {
    // The hosting activity must be a ComponentActivity, because the cast would fail otherwise; it
    // also supplies the screen width for the barcode.
    val activity = LocalActivity.current as ComponentActivity
    // The view model is scoped to the activity so the active user is shared across pages
    val viewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val userDataState = viewModel.activeUser.collectAsState()

    // Keyed on the user value, so the barcode is fetched again only when the active user changes;
    // with no user the barcode data is an empty string.
    val barcode = remember(userDataState.value) {
        userDataState.value?.let { viewModel.getActiveUserBarcode() } ?: ""
    }

    // Keyed on the barcode string, so the bitmap is redrawn only when the data changes. For
    // example, a 1080 px wide screen gives a 864 × 220 px bitmap.
    val bmImageBitmap = remember(barcode) {
        @Suppress("MagicNumber")
        val w = (activity.resources.displayMetrics.widthPixels * 0.8).toInt()
        @Suppress("MagicNumber")
        val h = 220
        Code128(activity)
            .apply { data = barcode }
            .getBitmap(w, h)
            .asImageBitmap()
    }

    val isLoading = remember { mutableStateOf(false) }
    val clientCardInfo = remember { mutableStateOf<GetClientCardInfoResponse?>(null) }
    // Restarts on each change of active user. Clearing the info first keeps the previous user's
    // data from showing while the new request runs. With no user the flags stay false and null, so
    // the error text appears.
    LaunchedEffect(userDataState.value) {
        clientCardInfo.value = null
        isLoading.value = false
        userDataState.value?.let {
            isLoading.value = true
            clientCardInfo.value = viewModel.getActiveUserClientCardInfo()
            isLoading.value = false
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        PageHeader(
            text = stringResource(id = R.string.bonus_card_header),
        )

        // Receives the current user, which may be null, so the slot must handle a missing user.
        cardView(userDataState.value)

        // ContentScale.None draws the bitmap at its own pixel size, which the width calculation
        // above already fits to the screen.
        Image(
            bitmap = bmImageBitmap,
            contentDescription = null,
            modifier = Modifier.padding(vertical = 40.dp),
            contentScale = ContentScale.None,
        )

        // The Box stacks the details and the spinner or error message in the same centered area.
        Box(
            contentAlignment = Alignment.Center,
        ) {
            val data = clientCardInfo.value
            if (data != null) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The discount rows appear only for a positive discount, so a zero discount
                    // hides the section.
                    if (data.discount > 0.0) {
                        InfoText(text = "Скидка:", weight = FontWeight.Bold)
                        InfoText(text = "${data.discount}%")
                        Spacer(modifier = Modifier.height(5.dp))
                    }

                    if (data.useBonusPoints) {
                        InfoText(text = "Накоплено бонусов:", weight = FontWeight.Bold)
                        InfoText(text = "${data.bonusPoints}")

                        // Expiry info appears only when the value is both non-null and non-empty.
                        data.expireBonusPoints?.takeIf { it.isNotEmpty() }?.let {
                            BonusExpireInfo(it)
                        }
                    }
                }
            }

            // The error appears whenever loading has ended without data, including when there is
            // no active user or the request returned null.
            if (isLoading.value) {
                LoadingIndicator(
                    modifier =
                        Modifier
                            .size(40.dp)
                            .wrapContentSize(),
                )
            } else if (clientCardInfo.value == null) {
                PrimaryTextError(text = "Не удалось загрузить данные")
            }
        }
    }
}

/**
 * Shared style for the detail lines: 20 sp text in the app's black text color; a null weight keeps
 * the default weight.
 */
@Composable
private fun InfoText(
    text: String,
    weight: FontWeight? = null,
) {
    Text(
        text = text,
        color = colorResource(id = R.color.colorBlackText),
        fontSize = 20.sp,
        fontWeight = weight,
    )
}
