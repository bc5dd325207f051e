/*
 * Serializable route holding three ids, each defaulting to 0 when omitted.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

@Serializable
data class DoctorServicesRoute(
  val medorgId: Int = 0,
  val branchId: Int = 0,
  val doctorId: Int = 0,
)
