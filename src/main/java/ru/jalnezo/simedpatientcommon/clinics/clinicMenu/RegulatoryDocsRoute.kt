/*
 * Serializable singleton key for the regulatory-documents destination.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import kotlinx.serialization.Serializable

@Serializable
data object RegulatoryDocsRoute
