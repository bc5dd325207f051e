package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

/**
 * Филиал, доступный для записи на приём.
 */
data class BranchReceptionRecordModel(
    val id: Int,
    val name: String
)
