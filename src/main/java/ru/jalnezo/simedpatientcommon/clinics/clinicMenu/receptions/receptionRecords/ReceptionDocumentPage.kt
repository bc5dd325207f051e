package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer

/** A signed document or extract of a reception, opened from the reception's page. */
@Composable
fun ReceptionDocumentPage() {
    PdfViewer()
}
