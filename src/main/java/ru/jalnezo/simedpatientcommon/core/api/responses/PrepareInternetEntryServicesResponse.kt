/*
 * Groups medorgId, branch, worker and doctor ids with two InternetEntryServiceInfo lists.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.InternetEntryServiceInfo

data class PrepareInternetEntryServicesResponse(
    val medorgId: Int,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val selectedServices: MutableList<InternetEntryServiceInfo>,
    val additionServices: MutableList<InternetEntryServiceInfo>
)
