/*
 * Describes an insurance policy by id, organization and number; either date may be null.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class DMSPolicy(
    val id: Int,
    val insuranceOrganization: InsuranceOrganization,
    val number: String,
    val beginDate: String?,
    val endDate: String?
)
