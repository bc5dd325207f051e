/*
 * Opens the drawer if it is closed and closes it otherwise, suspending while the drawer animates.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.material3.DrawerState

suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) {
        drawerState.open()
    } else {
        drawerState.close()
    }
}
