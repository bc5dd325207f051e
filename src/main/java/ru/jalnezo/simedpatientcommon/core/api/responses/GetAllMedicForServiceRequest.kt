/*
 * Groups medorgId, branchId, doctId, receptionKind and a list of service ids into one value.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetAllMedicForServiceRequest(
    val medorgId: Int,
    val branchId: Int,
    val doctId: Int,
    val receptionKind: Int,
    val services: List<Int>
)
