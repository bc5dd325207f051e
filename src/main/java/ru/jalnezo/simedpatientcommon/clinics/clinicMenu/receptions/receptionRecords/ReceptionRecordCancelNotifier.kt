/*
 * Reports the outcome of a reception-record cancel as a long toast posted on the UI thread. After
 * a started cancel it also reloads the current user's records for the given clinic and branch.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.State

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal suspend fun notifyReceptionRecordCancel(
    activity: ComponentActivity,
    isCancelStarted: State<Boolean?>,
    currentUser: State<UserDataModel?>,
    recordsModel: ReceptionRecordsViewModel,
    clinicId: Int,
    branchId: Int
) {
    // The state has three values: true means the request went out, false means it failed, and null
    // shows nothing.
    if (isCancelStarted.value == true) {
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "Отправлен запрос на отмену записи",
                Toast.LENGTH_LONG
            ).show()
        }
        // The reload is skipped when no user is set, though the toast still shows.
        currentUser.value?.let { user ->
            recordsModel.loadRecords(user, clinicId, branchId)
        }
    } else if (isCancelStarted.value == false) {
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "Не удалось отменить запись",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
