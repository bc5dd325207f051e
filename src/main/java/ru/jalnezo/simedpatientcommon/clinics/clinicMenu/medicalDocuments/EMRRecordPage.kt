/*
 * Shows one visit record, found by guid in the EMR view model's list. It shows a full-screen
 * loader while loading, lists the record's medical documents, and offers a button to request or
 * refresh the extract. Both view models use the activity as their store owner, so their state is
 * shared with other composables in the same activity. Every document callback gets the active
 * user's PatientId added. If loading has finished and no record matches, the page body stays
 * empty.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun EMRRecordPage(guid: String, selectedGuid: String? = null, onOpenDocument: (ReceptionDocumentEntity, Int) -> Unit, onDownloadDocument: (ReceptionDocumentEntity, Int) -> Unit) {
    // The cast needs the host activity to be a ComponentActivity; any other activity makes it
    // throw ClassCastException.
    val activity = LocalActivity.current as ComponentActivity
    // Using the activity as store owner returns the same instance that other screens in this
    // activity use, so records loaded there show up here.
    val emrViewModel: EMRViewModel = viewModel<EMRViewModel>(
        viewModelStoreOwner = activity
    )

    val userViewModel: UserDataViewModel = viewModel<UserDataViewModel>(
        viewModelStoreOwner = activity
    )


    val emrList by emrViewModel.emrRecords.collectAsState()
    val loading by emrViewModel.isLoading.collectAsState()
    val medicalDocumentRequestIds by emrViewModel.medicalDocsRequestedIds.collectAsState()
    // This keeps the State object rather than delegating with by, so the lambdas below read
    // activeUser.value when clicked, not when composed.
    val activeUser = userViewModel.activeUser.collectAsState()

    // Null when the list itself is null or no record has this internetEntryGUID; the first match
    // wins if guids repeat.
    val record = emrList?.find { it.internetEntryGUID == guid }

    Page {
        // Loading takes priority, so a cached record is hidden while a reload runs; an empty guid
        // never leaves the loader.
        if (loading || guid.isEmpty()) {
            FullScreenLoadingIndicator()
        } else
            if (record != null) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    horizontalAlignment = Alignment.Start, modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 5.dp, bottom = 10.dp)
                        .verticalScroll(
                            rememberScrollState()
                        )) {
                    TextH1("Посещение от " + DateUtils.reformatDate(record.date))
                    PrimaryText(record.branchName)
                    Spacer(Modifier.height(5.dp))
                    PrimaryBoldText(record.doctorName)
                    PrimaryText(
                        record.workerName,
                        color = colorResource(R.color.colorPrimary)
                    )
                    // While documents are being fetched for this record, a notice and a spinner
                    // replace any existing document list.
                    if (record.isMedicalDataLoading) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier) {
                            Text(
                                stringResource(R.string.emr_documents_download_requested),
                                modifier = Modifier.weight(0.9f),
                                color = colorResource(R.color.placeholderText)
                            )
                            Spacer(Modifier.width(dimensionResource(R.dimen.default_control_padding)))
                            LoadingIndicator()
                        }
                    } else if (!record.medicalData.isNullOrEmpty()) {
                        record.medicalData!!.forEach { document ->
                            val isSelected = document.documentGUID == selectedGuid
                            // The keys are the callback and the State holder, so the lambda is
                            // rebuilt only when the callback changes, yet still sees user changes
                            // through value. The !! throws if no user is active at click time.
                            val openDocument = remember(onOpenDocument, activeUser) {
                                { doc: ReceptionDocumentEntity ->
                                    onOpenDocument(doc, activeUser.value!!.PatientId)
                                }
                            }

                            val downloadDocument = remember(onDownloadDocument, activeUser) {
                                { doc: ReceptionDocumentEntity ->
                                    onDownloadDocument(doc, activeUser.value!!.PatientId)
                                }
                            }

                            EMRDocItem(document, isDownloadable = true, isActive = isSelected,
                                onClick = openDocument,
                                onDownload = downloadDocument)
                        }
                    }

                    Spacer(Modifier.weight(1f))
                    // The label is "request" when there are no documents and "refresh" otherwise.
                    // The button is disabled during the record's own document load. It shows a
                    // spinner while this record's guid is in the requested-ids set.
                    PrimaryButton(
                        text = if (record.medicalData.isNullOrEmpty()) "Запросить выписку" else "Обновить выписку",
                        enabled = !record.isMedicalDataLoading,
                        iconRes = R.drawable.ic_download,
                        isLoading = medicalDocumentRequestIds.contains(record.internetEntryGUID),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = remember(activeUser, emrViewModel, activity, record) {
                            {
                                // With no active user the click does nothing, and no request is
                                // sent.
                                activeUser.value?.let {
                                    emrViewModel.loadEMRDocs(activity, it, record.internetEntryGUID)
                                }
                            }
                        }
                    )
                }
            }

    }
}
