/*
 * Shares signing-flow state between screens as StateFlows: dialog visibility flags, the
 * legal-person mode, the user whose identity document is being edited, the active-user mode and
 * the requested document type. It also holds two callbacks. The sign-request listener is private
 * and is fired only through onSignRequest. The identity-document callback is exposed so the dialog
 * can invoke it after a document is set.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SignDocsViewModel(application: Application) : AndroidViewModel(application) {

    private val _continueSignDocs = MutableStateFlow(false)
    private val _showSignDocsDialog = MutableStateFlow(false)
    private val _showSetIdDialog = MutableStateFlow(false)
    private val _legalPersonMode = MutableStateFlow(false)

    /**
     * The MutableStateFlow is used only as a holder. setOnSignRequestListener replaces any earlier
     * listener, so at most one is registered at a time.
     */
    private val _onSignRequestListener = MutableStateFlow<(() -> Unit)?>(null)
    private val _onSetIdentityDocListener = MutableStateFlow<(() -> Unit)?>(null)

    private val _editUserId = MutableStateFlow<Int?>(null)

    private val _isActiveUserMode = MutableStateFlow(false)
    private val _docType = MutableStateFlow(SignDocumentType.Contract)

    val continueSignDocs: StateFlow<Boolean> = _continueSignDocs.asStateFlow()
    val showSignDocsDialog: StateFlow<Boolean> = _showSignDocsDialog.asStateFlow()
    val showSetIdDialog: StateFlow<Boolean> = _showSetIdDialog.asStateFlow()
    val legalPersonMode: StateFlow<Boolean> = _legalPersonMode.asStateFlow()
    val onSetIdentityDoc: StateFlow<(() -> Unit)?> = _onSetIdentityDocListener.asStateFlow()
    val editUserId: StateFlow<Int?> = _editUserId.asStateFlow()
    val isActiveUserMode: StateFlow<Boolean> = _isActiveUserMode.asStateFlow()
    val documentType: StateFlow<SignDocumentType> = _docType.asStateFlow()

    fun setActiveUserMode(activeUserMode: Boolean) {
        _isActiveUserMode.value = activeUserMode
    }

    fun setContinueSignDocs(on: Boolean) {
        _continueSignDocs.value = on
    }

    /** Показ диалога выбора документа удостоверяющего личность
     * @param show флаг активности диалога
     * @param legalPersonMode режим выбора документа юр. лиц (true)
     * @param onAccept вызов обработчика действия после установки документа
     */
    fun setShowSetIdDialog(show: Boolean, legalPersonMode: Boolean = false, onAccept: (() -> Unit)? = null) {
        // The mode and the callback are written before the show flag, so a collector reacting to
        // the flag sees matching values. Calling with show=false and the defaults also clears the
        // callback and resets the mode to false.
        _legalPersonMode.value = legalPersonMode
        _onSetIdentityDocListener.value = onAccept
        _showSetIdDialog.value = show
    }

    fun setShowSignDocsDialog(on: Boolean) {
        _showSignDocsDialog.value = on
    }

    /**
     * The type is stored before the listener runs, so the listener can read it from documentType.
     * With no listener registered, only the type changes.
     */
    fun onSignRequest(documentType: SignDocumentType = SignDocumentType.Contract) {
        _docType.value = documentType
        _onSignRequestListener.value?.invoke()
    }

    fun setOnSignRequestListener(listener: () -> Unit) {
        _onSignRequestListener.value = listener
    }

    fun setEditUserIdentityDoc(userId: Int?) {
        _editUserId.value = userId
    }

    fun unsetEditUserIdentityDoc() {
        _editUserId.value = 0
    }

}
