/*
 * Gathers medorgId, barcode and phone, a payer and a patient TaxationPerson, and a year, plus a
 * nullable patientRole and email; source defaults to Mobile.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.TaxationPerson

data class GetTaxationRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val payer: TaxationPerson,
    val patient: TaxationPerson,
    val year: Int,
    val patientRole: String?,
    val email: String?,
    val source: TaxationRequestSource = TaxationRequestSource.Mobile
)
