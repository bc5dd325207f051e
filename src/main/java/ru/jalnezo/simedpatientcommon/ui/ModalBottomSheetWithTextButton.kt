/*
 * Shows a modal bottom sheet with a centered title, a message, a divider and one bold text button.
 * Dismissing the sheet by swiping or tapping outside calls onHide. Pressing the button first
 * animates the sheet closed in a coroutine and calls onAccept only after that hide job ends. The
 * bottom spacing depends on the API level, and the last spacer keeps the content above the
 * navigation bar.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalBottomSheetWithTextButton(
    title: String,
    message: String,
    acceptText: String,
    onHide: () -> Unit,
    onAccept: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // With skipPartiallyExpanded false, the sheet can rest half-open before it is fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ModalBottomSheet(
        onDismissRequest = onHide,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        // The same gap separates each column child and is added again above the divider.
        val sectionVerticalSpace = 10.dp
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(sectionVerticalSpace),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TextH3(title)
            // Together with the two 10 dp spacedBy gaps around it, this leaves 25 dp between the
            // title and the message.
            Spacer(Modifier.height(5.dp))
            PrimaryText(message, align = TextAlign.Center)
            HorizontalDivider(
                modifier = Modifier.padding(top = sectionVerticalSpace),
                thickness = 1.dp,
                color = colorResource(R.color.colorLine)
            )
            // The remember keys rebuild the click lambda only when the scope, the sheet state or
            // onAccept changes.
            TextButton(
                onClick = remember(scope, sheetState, onAccept) {
                    {
                        // Hide the sheet first, then run the accept action
                        scope.launch { sheetState.hide() }
                            .invokeOnCompletion {
                                // invokeOnCompletion also fires if the hide job is cancelled, so
                                // onAccept still runs in that case.
                                onAccept()
                            }
                    }
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(R.color.colorPrimary)
                )
            ) {
                Text(
                    text = acceptText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // API levels above Q get 10 dp here, and Q or older get 40 dp, each on top of the
            // column's spacedBy gaps.
            Spacer(Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) sectionVerticalSpace else 40.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
