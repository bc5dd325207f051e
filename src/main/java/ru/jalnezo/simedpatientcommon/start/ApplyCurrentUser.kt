/*
 * Passes a user to the record-management view model as its current user, and does nothing when the
 * user is null.
 */
package ru.jalnezo.simedpatientcommon.start

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel

fun applyCurrentUser(
    model: UserDataModel?,
    recordManagementModel: ReceptionRecordManagementViewModel,
) {
    if (model != null) {
        recordManagementModel.setCurrentUser(model)
    }
}
