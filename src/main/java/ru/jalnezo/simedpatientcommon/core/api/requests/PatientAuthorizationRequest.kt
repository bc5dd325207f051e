/*
 * Holds the clinic, an optional branch and barcode, and the patient data for an authorization
 * request.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

data class PatientAuthorizationRequest
(
    val ClinicId: Int,
    val BranchId: Int? = null,
    val Barcode: String? = null,
    val Patient: UserDataModel,
)
