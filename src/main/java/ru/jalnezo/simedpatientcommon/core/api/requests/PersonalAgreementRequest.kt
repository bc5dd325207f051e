/*
 * Immutable payload of a person's identity fields, all kept as strings except medorgId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PersonalAgreementRequest(
    val medorgId: Int,
    val surname: String,
    val name: String,
    val patronimic: String,
    val bornDate: String,
    val sex: String
)
