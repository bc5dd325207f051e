/*
 * Asks for the insurance organizations known to clinic medorgId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetInsuranceOrganizationsRequest(
    val medorgId: Int
)
