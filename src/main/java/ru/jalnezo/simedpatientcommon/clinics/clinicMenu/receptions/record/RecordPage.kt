package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

/**
 * Pages of the record chain; ReceptionRecordViewModel.nextPage picks the next one.
 */
enum class RecordPage {
    StartRecord,
    SelectDoctor,
    SelectServices,
    SelectWorker,
    SelectWorkerAndBranch,
    SelectDate,
    ConfirmRecord
}

/**
 * Where a record was started from; promotion and notification records send statistics.
 */
enum class RecordSourceType {
    Default,
    Promotion,
    Notification
}

@Serializable
data object StartRecordRoute

@Serializable
data object SelectDoctorRoute

@Serializable
data object SelectServicesRoute

@Serializable
data class SelectWorkerRoute(val isBranchRequest: Boolean)

@Serializable
data object SelectDateTimeRoute

@Serializable
data object ConfirmRecordRoute

/**
 * State of one step in the record header's progress line (RecordHeader), not the androidx pager.
 */
enum class PagerState {
    Current,
    Visited,
    None
}
