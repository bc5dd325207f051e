/*
 * Immutable payload of selected services; branchId, workerId and doctorId default to 0 when
 * omitted, while services must always be given.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.InternetEntrySelectedServiceItem

data class PrepareInternetEntryServicesRequest(
    val medorgId: Int,
    val branchId: Int = 0,
    val workerId: Int = 0,
    val doctorId: Int = 0,
    val services: List<InternetEntrySelectedServiceItem>
)
