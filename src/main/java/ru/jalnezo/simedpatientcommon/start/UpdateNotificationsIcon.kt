/*
 * Chooses the notifications icon resource from a count and stores it in Compose int state, so
 * readers of that state recompose with the new icon.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.annotation.DrawableRes
import androidx.compose.runtime.MutableIntState

import ru.jalnezo.simedpatientcommon.R

fun updateNotificationsIcon(
    count: Int,
    notificationsIcon: MutableIntState,
) {
    // Any positive count picks the dotted icon and zero or a negative count picks the plain one,
    // so a count of 3 gives ic_notif_dot.
    setNotificationsIcon(
        notificationsIcon,
        if (count > 0) R.drawable.ic_notif_dot else R.drawable.ic_notif,
    )
}

fun setNotificationsIcon(notificationsIcon: MutableIntState, @DrawableRes id: Int) {
    notificationsIcon.intValue = id
}
