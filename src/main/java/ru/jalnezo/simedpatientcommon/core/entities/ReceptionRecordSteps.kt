/*
 * Groups the four texts shown while booking a visit, one per step, in selection order.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ReceptionRecordSteps(
    val selectDoctor: ServiceKindStepInfo,
    val selectWorker: ServiceKindStepInfo,
    val selectServices: ServiceKindStepInfo,
    val selectDateTime: ServiceKindStepInfo,
)
