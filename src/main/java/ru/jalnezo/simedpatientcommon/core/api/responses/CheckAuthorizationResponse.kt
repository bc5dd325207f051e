/*
 * Carries the result of an authorization check: Success and Processed flags and an optional
 * message.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.PatientClinicDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * Clinic and Patient are nullable, so callers must handle their absence.
 */
data class CheckAuthorizationResponse(
    val Clinic: PatientClinicDataModel?,
    val Patient: UserDataModel?,
    val Success: Boolean,
    val Processed: Boolean,
    val Message: String?
)
