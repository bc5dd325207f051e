/*
 * Always refreshes the EGISZ flag for the given user. It reloads user data and the active user
 * only when the id matches the current user or the active user.
 */
package ru.jalnezo.simedpatientcommon.core.models

internal suspend fun updateAfterContractResult(model: UserDataViewModel, userId: Int) {
    model.updateSendToEGISZForUser(userId)
    // If currentUser is null, the comparison is false and the check falls through to the active
    // user.
    if (userId == model.currentUser.value?.PatientId) {
        model.reloadUserData()
        model.reloadActiveUser()
    } else if (userId == model.activeUser.value?.PatientId) {
        model.reloadUserData()
        model.reloadActiveUser()
    }
}
