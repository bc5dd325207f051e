/*
 * Shows where a reception's electronic documents stand, reading the status, error text, document
 * list and repeat flag from an activity-scoped view model and drawing one widget per status. Error
 * statuses offer a reload button that calls onUpdateDocuments. Success offers a button that opens
 * a document selection dialog. Sent shows a waiting message next to a loading indicator. The
 * dialog is driven by the local showDialog flag: the Success button sets it, and the dialog's
 * dismiss callback clears it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * The three callbacks and isSigned are not used here directly. They are passed unchanged to
 * SelectDocumentDialog, except that onUpdateDocuments also backs the reload button.
 */
@Composable
fun SignedReceptionDocsView(
    onOpenDocument: (ReceptionDocumentEntity) -> Unit,
    onUpdateDocuments: () -> Unit,
    onSaveDocuments: (List<ReceptionDocumentEntity>) -> Unit,
    isSigned: Boolean
) {
    // The view model is scoped to the hosting activity
    val viewModel: ReceptionRecordManagementViewModel =
        viewModel(LocalActivity.current as ComponentActivity)
    val status by viewModel.receptionDocsStatus.collectAsState()
    val error by viewModel.receptionDocsError.collectAsState()
    val docs by viewModel.receptionDocs.collectAsState()
    val isRepeat by viewModel.isRepeat.collectAsState()
    // The flag is held with remember, so it survives recomposition but not a configuration change
    // such as rotation.
    var showDialog by remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true. It receives the current docs list on
    // every recomposition.
    if (showDialog) {
        SelectDocumentDialog(
            docs,
            { showDialog = false },
            onOpenDocument,
            onUpdateDocuments,
            onSaveDocuments,
            isSigned
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        // The error text is drawn whatever the status is, so it can appear above the Success
        // button as well as above the reload button.
        error?.let { errorText ->
            PrimaryTextError(errorText)
        }
        // Any status not listed below draws nothing beyond the error text.
        when (status) {
            ActionStatus.Error,
            ActionStatus.InternalError ->
                PrimaryButton(
                    text = "Обновить документы",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onUpdateDocuments() }
                )

            ActionStatus.Success ->
                PrimaryButton(
                    text = "Электронные документы",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { showDialog = true }
                )

            ActionStatus.Sent -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // isRepeat picks the wording. The weighted text takes the row width left after the
                // indicator is measured.
                Text(
                    text = if (!isRepeat) "Ожидается подписание документов со стороны медицинского центра..." +
                            "\nПосле этого документы будут доступны в приложении"
                    else
                        "Ожидается ответ из клиники... " +
                                "\nПосле этого документы будут доступны в приложении",
                    modifier = Modifier.weight(0.9f)
                )
                LoadingIndicator()
            }

            else -> {}
        }
    }
}
