/*
 * Wraps a single MedOrganizationData value, which this type declares as never null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData

data class GetMobileAppDataResponse(
    val medOrganizationData: MedOrganizationData
)
