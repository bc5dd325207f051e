/*
 * Drives two dialogs, user selection and user authorization, through boolean StateFlows that the
 * UI collects, plus plain properties that the selection dialog reads when it opens. showSelectUser
 * stores its options before raising the flag, so a collector reacting to true reads the new
 * options. showUserAuthDialog records which user id to authorize before showing its dialog.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

class SelectUserViewModel(application: Application) : AndroidViewModel(application) {

    private val _showSelectUserDialog = MutableStateFlow(false)
    private val _showUserAuthDialog = MutableStateFlow(false)

    val showSelectUserDialog: StateFlow<Boolean> = _showSelectUserDialog.asStateFlow()
    val showAuthDialog: StateFlow<Boolean> = _showUserAuthDialog.asStateFlow()

    var showCheckMark = false
        private set

    /** Показывать только главного пользователя */
    var mainUserMode = false
        private set

    var nextFragment: NextFragment? = null
        private set
    var authUser = 0
        private set

    fun showSelectUser(showCheckMark: Boolean = false, mainUserMode: Boolean = false, nextFragment: NextFragment? = null) {
        this.showCheckMark = showCheckMark
        this.mainUserMode = mainUserMode
        this.nextFragment = nextFragment
        _showSelectUserDialog.value = true
    }

    /**
     * Only nextFragment is cleared here. showCheckMark and mainUserMode keep their last values
     * until the next showSelectUser call, which overwrites them with its arguments or the false
     * defaults.
     */
    fun hideSelectUserDialog() {
        _showSelectUserDialog.value = false
        nextFragment = null
    }

    fun hideUserAuthDialog() {
        _showUserAuthDialog.value = false
    }

    /**
     * authUser is not reset by hideUserAuthDialog, so it keeps the last id shown.
     */
    fun showUserAuthDialog(userId: Int) {
        authUser = userId
        _showUserAuthDialog.value = true
    }
}
