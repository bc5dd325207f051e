package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

/** Search of the EMR records: term just changed, filtering for over 300 ms, results shown. */
enum class SearchState {
    Init,
    Searching,
    Done
}
