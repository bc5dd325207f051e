/*
 * Renders one family-list row from an untyped item list and hides the main user. A tap opens the
 * member's profile if they are authorized, otherwise the select-user auth dialog.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel

class ProfilePageFamilyItem(
    private val items: List<Any?>,
    private val navigateToProfileInfo: (id: Int) -> Unit,
    private val selectUserModel: SelectUserViewModel,
    private val mainUser: State<UserDataModel?>,
) {

    /** Shows every family member except the main user. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a UserDataModel and mainUser must hold a value, or these lines throw.
        val user = items[index] as UserDataModel
        if (user.PatientId != mainUser.value!!.PatientId) {
            val onClick: () -> Unit = {
                if (user.IsAuthorized) {
                    navigateToProfileInfo(user.PatientId)
                } else {
                    selectUserModel.showUserAuthDialog(user.PatientId)
                }
            }
            FamilyMemberItem(user, onClick)
            // The divider is drawn only under a shown member, so the skipped main user leaves no
            // extra line.
            HorizontalDivider()
        }
    }
}
