/*
 * Sets the shared confirm-dialog flag when an interaction stream reports a completed press.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Opens the e-mail confirmation dialog when the field is tapped. */
private class UserEmailEditCollector(
    private val showEmailNeedConfirmDialog: MutableState<Boolean>,
) : FlowCollector<Interaction> {

    override suspend fun emit(value: Interaction) {
        // Only Release reacts, so a press that is cancelled, for example by dragging off the
        // field, does not open the dialog.
        if (value is PressInteraction.Release) {
            showEmailNeedConfirmDialog.value = true
        }
    }
}
