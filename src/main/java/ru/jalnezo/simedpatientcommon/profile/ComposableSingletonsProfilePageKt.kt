/*
 * Collects fixed pieces for the profile page. They are two RowScope text labels, a deletion title
 * rendered with TextH3, and logout and add icons tinted with the primary color.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * The RowScope receiver matches Material3 button content slots, so these lambdas fit there
 * directly; the labels are hardcoded literals rather than string resources.
 */
val profileYesText: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
    Text(text = "ДА")
}

val profileNoText: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
    Text(text = "НЕТ")
}

val profileDeleteTitle: @Composable () -> Unit = {
    TextH3(text = "Удаление профиля")
}

val profileLogoutIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_logout),
        contentDescription = null,
        modifier = Modifier.size(32.dp),
        tint = colorResource(id = R.color.colorPrimary),
    )
}

/**
 * Unlike the logout icon, this one sets no size modifier, so Icon uses its default size.
 */
val profileAddIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_plus),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
}
