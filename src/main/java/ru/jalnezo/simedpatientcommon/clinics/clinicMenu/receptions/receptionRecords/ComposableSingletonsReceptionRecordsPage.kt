/*
 * Holds slot lambdas for the records page: a year header drawn inside a row and two navigation
 * destination bodies. The destination lambdas have the AnimatedContentScope and NavBackStackEntry
 * shape that navigation-compose passes to a destination's content.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnYearSectionHeader
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

/**
 * weight(.9f) sizes the header relative to the row's other weighted children, and it does so after
 * any unweighted children have been measured.
 */
internal val yearSectionHeader: @Composable RowScope.(YearHeaderData) -> Unit =
    { year -> CollapsibleLazyColumnYearSectionHeader(year, Modifier.weight(.9f)) }

/**
 * Ignores the back stack entry, so PdfViewer gets no route arguments from here.
 */
internal val pdfViewerScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { PdfViewer() }

internal val identityDocumentScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { IdentityDocumentPage() }
