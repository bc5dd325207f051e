/*
 * Insurance organization record: id and name are required, while inn and address are optional and
 * default to null.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class InsuranceOrganization(
    val id: Int,
    val name: String,
    val inn: String? = null,
    val address: String? = null
)
