/*
 * Carries the DMS policies for one card, identified together by medorgId, barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy

data class GetDMSPoliciesResponse(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val dmsPolicies: List<DMSPolicy>,
)
