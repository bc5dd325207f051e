package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

/** The specialities (doctors) of a branch; branchId 0 = every branch. */
@Serializable
data class DoctorsRoute(val medorgId: Int, val branchId: Int)
