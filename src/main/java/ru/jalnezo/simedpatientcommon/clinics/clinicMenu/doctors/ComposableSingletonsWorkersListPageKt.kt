/*
 * Holds one shared composable lambda that shows placeholder text asking the user to choose a
 * speciality.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsWorkersListPageKt {
    val specialityPlaceholder: @Composable () -> Unit = {
        PlaceholderText("Выберите специальность")
    }
}
