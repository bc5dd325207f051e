/*
 * Bundles a UserDataModel with a Date string, ActionGUID, BranchId and Barcode, all under
 * capitalised property names.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

data class PatientAuthorizationResponse(
    val Patient: UserDataModel,
    val Date: String,
    val ActionGUID: String,
    val BranchId: Int,
    val Barcode: String
)
