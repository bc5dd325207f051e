/*
 * Serializable holder of one branch id, a separate type from BranchMapRoute.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

@Serializable
data class BranchRoute(
    val branchId: Int,
)
