/*
 * Provides destination bodies for profile navigation routes, each ignoring its scope and back
 * stack entry and rendering a page directly.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer

val profileNavigationIdentityDocument: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    {
        IdentityDocumentPage()
    }

/**
 * PdfViewer receives nothing from the back stack entry here.
 */
val profileNavigationPdfViewer: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    {
        PdfViewer()
    }
