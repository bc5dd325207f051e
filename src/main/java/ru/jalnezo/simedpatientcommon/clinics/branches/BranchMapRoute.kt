/*
 * Serializable holder of one integer branch id, encodable with kotlinx.serialization.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

@Serializable
data class BranchMapRoute(
    val branchId: Int,
)
