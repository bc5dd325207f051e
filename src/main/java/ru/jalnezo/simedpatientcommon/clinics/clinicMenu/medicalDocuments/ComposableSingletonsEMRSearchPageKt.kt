/*
 * Holds three composable lambdas for a search bar: a 32 dp left-arrow icon in colorPrimary,
 * placeholder text reading "Поиск", and a 24 dp close icon in colorBlackText.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object `ComposableSingletons$EMRSearchPageKt` {
    internal val `lambda$1761852519`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_arrow_left),
            null,
            Modifier.size(32.dp),
            colorResource(R.color.colorPrimary)
        )
    }

    internal val `lambda$_1877805115`: @Composable () -> Unit = {
        PlaceholderText("Поиск")
    }

    internal val `lambda$_644964763`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            null,
            Modifier.size(24.dp),
            colorResource(R.color.colorBlackText)
        )
    }
}
