/*
 * Adds bottom space under sheet content so it clears the navigation bar.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.os.Build
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BottomSheetPadding() {
    // On Android 10 and older, a fixed 40 dp gap comes first.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) Spacer(modifier = Modifier.height(40.dp))
    Spacer(modifier = Modifier.navigationBarsPadding())
}
