/*
 * On any broadcast, it reloads the reception records for the clinic and branch it was built with.
 * The current user is read at receive time, and nothing loads while that user is null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class UpdatesReceiver(
    private val currentUser: State<UserDataModel?>,
    private val recordsModel: ReceptionRecordsViewModel,
    private val clinicId: Int,
    private val branchId: Int,
): BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        currentUser.value?.let { recordsModel.loadRecords(it, clinicId, branchId) }
    }
}
