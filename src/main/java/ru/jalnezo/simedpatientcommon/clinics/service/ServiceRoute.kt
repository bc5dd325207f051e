/*
 * Serializable value that identifies one service by organisation, branch, doctor and service IDs.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRoute(val medorgId: Int, val branchId: Int, val doctorId: Int, val serviceId: Int)
