/*
 * Declares EMRRoute, a serializable route object with no arguments.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import kotlinx.serialization.Serializable

/**
 * As a data object, it gets a readable toString, unlike the plain route objects elsewhere.
 */
@Serializable
data object EMRRoute
