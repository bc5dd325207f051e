/*
 * Groups ReceptionRecord items into three separate non-null lists named waiting, approved and
 * history.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

data class UserRecords(
    val waiting  : List<ReceptionRecord>,
    val approved : List<ReceptionRecord>,
    val history  : List<ReceptionRecord>
)
