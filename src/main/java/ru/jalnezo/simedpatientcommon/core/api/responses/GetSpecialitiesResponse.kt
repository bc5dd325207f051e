/*
 * Carries a list of DoctorModel entries in its doctors field.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

data class GetSpecialitiesResponse(
    val doctors: List<DoctorModel>
)
