/*
 * Lists insurance organizations for one medorgId; the list itself is non-null but may be empty.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization

data class GetInsuranceOrganizationsResponse(
        val medorgId: Int,
        val insuranceOrganizations: List<InsuranceOrganization>
)
