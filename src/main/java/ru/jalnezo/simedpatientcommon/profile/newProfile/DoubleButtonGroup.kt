package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup

/**
 * Two equal segments; onClick gets the string resource of the tapped one, selected names the
 * highlighted one (-1: none).
 */
@Composable
fun DoubleButtonGroup(@StringRes text1: Int, @StringRes text2: Int, onClick: (Int) -> Unit, selected: Int) {
    RadioButtonGroup(
        listOf(text1, text2),
        modifier = Modifier.fillMaxWidth(),
        equalWidth = true,
        onItemClick = onClick,
        selected = selected
    )
}
