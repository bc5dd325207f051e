/*
 * Loads the user's reception records for the clinic and branch, unless a single record is shown.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal suspend fun loadInitialReceptionRecords(
    singleRecordMode: Boolean,
    currentUser: State<UserDataModel?>,
    recordsModel: ReceptionRecordsViewModel,
    clinicId: Int,
    branchId: Int,
    isInitialRender: MutableState<Boolean>
) {
    if (!singleRecordMode) {
        currentUser.value?.let { user ->
            recordsModel.loadRecords(user, clinicId, branchId)
        }
        // In single-record mode this flag stays as it was.
        isInitialRender.value = false
    }
}
