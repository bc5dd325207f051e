package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Both ids are required here, since branchId has no default.
 */
data class MedorgInfoRequest
(
    val medorgId: Int,                  // ИД организации.
    val branchId: Int,                  // ИД филиала
);
